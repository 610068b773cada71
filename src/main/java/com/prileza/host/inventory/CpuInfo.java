/*
 * Gathers processor details into public string fields for an inventory report. collect drives
 * everything: it parses /proc/cpuinfo through readProcCpuInfo and parseCpuInfo, then reads cpu0's
 * cpufreq files through readCpuFile. If the current speed is missing it falls back to the getprop
 * tool, and it ends by copying the OS architecture and ABI. Every reader logs or swallows its
 * errors, so any field can stay null when its source is missing or unreadable. Readable frequency
 * text comes from formatFrequency, while toMhz gives a bare integer string.
 */
package com.prileza.host.inventory;

import android.os.Build;

import com.prileza.utils.common.WLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public final class CpuInfo {
    public String label = null;       // CPU label

    public String processor = null;   // CPU model
    public String bogoMips = null;    // CPU bogoMIPS
    public String features = null;    // CPU features

    public String implementer = null; // ARM implementer
    public String architecture = null;// ARM architecture
    public String variant = null;	  // ARM variant
    public String part = null;		  // ARM part
    public String cpuRevision = null; // ARM revision

    /**
     * Built only when at least one of architecture, variant, part or revision was found; otherwise
     * it stays null.
     */
    public String summary = null;     // ARM capabilities summary

    public String hardware = null;    // Hardware
    public String boardRevision = null;// Board revision
    public String serial = null;	   // Serial

    // CPU frequencies
    public String maxFreq = null;
    /**
     * Same source file as maxFreq, but as a bare number divided by 1000 with no unit, e.g.
     * "1800000" gives "1800".
     */
    public String maxFreqMhz = null;
    public String curFreq = null;

    public String osArch = null;      // OS Arch type
    public String cpuAbi = null;      // CPU Abi type

    /**
     * Integer division truncates, so "1799999" gives "1799"; unparsable text gives null.
     */
    private static String toMhz(String value) {
        String mhz = null;
        try {
            mhz = Long.toString(Long.parseLong(value.trim()) / 1000);
        } catch (NumberFormatException e) {
            // ignore
        }
        return mhz;
    }

    /**
     * Reads only the first line. inMhz picks the /1000 conversion, otherwise the human-readable
     * frequency. Returns null on an I/O error or unparsable content.
     */
    private static String readCpuFile(String file, boolean inMhz) {

        String cpu = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));

            if (inMhz) {
                cpu = toMhz(reader.readLine());
            } else {
                cpu = formatFrequency(reader.readLine());
            }
        } catch (IOException e) {
            // ignore
        } finally {
            // Closing in finally releases the file even when the conversion step returned null.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    WLog.w("Inventory: CpuInfo error", e);
                }
            }
        }
        return cpu;
    }

    /**
     * Each line is split at its first colon only, so a value that itself contains colons stays
     * whole. A field is set only while it is still null, so the first occurrence of a key wins and
     * later repeats are ignored. For the same reason a second parse into the same object keeps the
     * earlier values. The reader is closed in the finally block whether parsing ends normally,
     * early or by exception.
     */
    private void parseCpuInfo(BufferedReader reader) throws IOException {
        String readLine = null;
        try {
            readLine = reader.readLine();
            while (readLine != null) {

                String[] parts;
                String key, value;

                // Skips blank or one-character lines, such as the empty separator lines, without
                // ending the loop.
                if (readLine.length() < 2) {
                    readLine = reader.readLine();
                    continue;
                }
                parts = readLine.split(":", 2);
                if (parts == null || parts.length == 1) {
                    // a line without a key/value pair stops parsing, no summary is built
                    reader.readLine();
                    return;
                }
                key = parts[0].trim();
                value = parts[1].trim();
                if (processor == null && key.equals("Processor")) {
                    processor = value;
                } else if (bogoMips == null && key.equals("BogoMIPS")) {
                    bogoMips = value;
                } else if (features == null && key.equals("Features")) {
                    features = value;
                } else if (implementer == null && key.equals("CPU implementer")) {
                    try {
                        // A value shorter than three characters cannot hold a two-character prefix
                        // plus digits, so it is kept as written.
                        if (value.length() < 3) {
                            implementer = value;
                        } else {
                            // Drops the first two characters and reads the rest as hex: "0x41"
                            // becomes 0x41 and maps to "ARM Limited". Ids not listed keep the raw
                            // text, and non-hex text falls to the catch below, which does the
                            // same.
                            int implementerId = Integer.parseInt(value.substring(2), 16);
                            switch (implementerId) {
                                case 0x41:
                                    implementer = "ARM Limited";
                                    break;
                                case 0x44:
                                    implementer = "Digital Equipment Corporation";
                                    break;
                                case 0x4D:
                                    implementer = "Motorola, Freescale Semiconductor Inc.";
                                    break;
                                case 0x51:
                                    implementer = "QUALCOMM Inc.";
                                    break;
                                case 0x56:
                                    implementer = "Marvell Semiconductor Inc.";
                                    break;
                                case 0x69:
                                    implementer = "Intel Corporation";
                                    break;
                                default:
                                    implementer = value;
                                    break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        implementer = value;
                    }
                } else if (architecture == null && key.equals("CPU architecture")) {
                    architecture = value;
                } else if (variant == null && key.equals("CPU variant")) {
                    variant = value;
                } else if (part == null && key.equals("CPU part")) {
                    part = value;
                } else if (cpuRevision == null && key.equals("CPU revision")) {
                    cpuRevision = value;
                } else if (hardware == null && key.equals("Hardware")) {
                    hardware = value;
                } else if (boardRevision == null && key.equals("Revision")) {
                    boardRevision = value;
                } else if (serial == null && key.equals("Serial")) {
                    serial = value;
                }
                readLine = reader.readLine();
            }
            /* CPU Summary */
            StringBuilder sb = new StringBuilder();

            // Joins the labelled ARM fields in a fixed order, each followed by a space except
            // revision, so a summary without a revision ends in a space.
            if (architecture != null) {
                sb.append("Archicture ").append(architecture).append(" ");
            }
            if (variant != null) {
                sb.append("Variant ").append(variant).append(" ");
            }
            if (part != null) {
                sb.append("Part ").append(part).append(" ");
            }
            if (cpuRevision != null) {
                sb.append("Revision ").append(cpuRevision);
            }
            String s = sb.toString();
            // An empty builder means none of the four fields was seen, which leaves summary null.
            if (s.length() > 0) {
                summary = s;
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Treats the number as Hz and picks the unit by size, keeping at most two decimals: 500 gives
     * "500 Hz", 1500 gives "1.5 MHz" and 1800000 gives "1.8 GHz". Zero and unparsable text give
     * null.
     */
    private static String formatFrequency(String value) {
        String cpu = null;
        long frequency;

        try {
            frequency = Long.parseLong(value.trim());
            if (frequency == 0) {
                return cpu;
            }
        } catch (NumberFormatException e) {
            return cpu;
        }
        if (frequency < 1000) {
            cpu = frequency + " Hz";
        } else if (frequency < 1000000) {
            DecimalFormat mhz = new DecimalFormat("#.##");
            cpu = mhz.format((float) frequency / 1000) + " MHz";
        } else {
            DecimalFormat ghz = new DecimalFormat("#.##");
            cpu = ghz.format((float) frequency / 1000000) + " GHz";
        }
        return cpu;
    }

    /**
     * Open and read errors are logged here, but an IOException from the final close propagates to
     * collect.
     */
    private void readProcCpuInfo() throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            parseCpuInfo(reader);

        } catch (IOException e) {
            WLog.w("Inventory: CpuInfo error", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static String readCpuSpeedProp() {
        String cpu = null;
        Process process = null;
        BufferedReader reader = null;

        try {
            // Runs the getprop tool and takes only the first line of its output as the speed
            // value.
            process = Runtime.getRuntime().exec("getprop ro.settings.cpu.speed");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            cpu = formatFrequency(reader.readLine());
        } catch (IOException e) {
            // ignore
        } finally {
            // The process is destroyed before the reader is closed, and both steps run even when
            // the read failed.
            if (process != null) {
                process.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    WLog.w("Inventory: CpuInfo error", e);
                }
            }
        }
        return cpu;
    }

    /**
     * Each stage has its own catch, so a failure in one source does not stop the later ones.
     * osArch and cpuAbi are read last and are set even when earlier stages fail.
     */
    public final void collect() {

        try {
            readProcCpuInfo();
        } catch (Exception e) {
            WLog.w("Inventory: CpuInfo error", e);
        }
        try {
            readProcCpuInfo();
        } catch (Exception e) {
            WLog.w("Inventory: CpuInfo error", e);
        }
        try {
            // maxFreq and maxFreqMhz read the same file twice, once as formatted text and once as
            // a bare number.
            maxFreq = readCpuFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", false);
            maxFreqMhz = readCpuFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
            curFreq = readCpuFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq", false);

            // The getprop fallback runs only when the current-frequency file gave nothing usable.
            if (curFreq == null) {
                curFreq = readCpuSpeedProp();
            }
        } catch (Exception e) {
            WLog.w("Inventory: CpuInfo error", e);
        }
        osArch = System.getProperty("os.arch");
        cpuAbi = Build.CPU_ABI;
    }
}
