/*
 * Builds an XML inventory of the Android device and saves it to a file. writeInventory creates an
 * instance with the host service as its Context and reads df output into disk records.
 * doWriteInventory then streams one System_Information document through an XmlSerializer into an
 * in-memory StringWriter, covering generation data, summary, hardware, components and installed
 * applications. The serializer is a forward-only stream, so sections appear in call order, and
 * each element's attributes must be written right after its start tag. Finally the serializer's
 * prolog is replaced with a fixed UTF-8 declaration, the text is written to the given path, and a
 * numeric status is returned.
 */
package com.prileza.host.inventory;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.PixelFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import com.prileza.host.AppHost;
import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class Inventory {
	
	static {
		// Loads the native library that implements getProductVersion and getLicenseNumber; it runs
		// at class initialization, so both native calls in doWriteInventory are bound before use.
		System.loadLibrary("host");
	}
	
	/**
	 * Receives all XML text from serializer; writeInventory reads it only after doWriteInventory
	 * has ended the document.
	 */
	private StringWriter writer;
	private XmlSerializer serializer;
	private Context context;
	private CpuInfo processorInfo = new CpuInfo();
	private MemoryInfo memoryInfo = new MemoryInfo();
	/**
	 * Filled by writeInventory from readDiskUsage before doWriteInventory runs; when it is null,
	 * writeComponents leaves out the whole Storage element.
	 */
	private Vector disks = null;
	
	/**
	 * Returns a status code: 0 when the file was written, 3 when there is no AppHost instance, 4
	 * when it has no host service, and 5 when any exception is thrown on the way, including df,
	 * serializer or file errors, which are logged rather than rethrown.
	 */
	public static int writeInventory(String filePath) {
		try {
			WLog.v("Inventory: saving to file " + filePath);
			AppHost appHost = AppHost.getInstance();
			if (appHost == null) {
				return 3;
			}
			HostService hostService = appHost.hostService;
			if (hostService == null) {
				return 4;
			}
			// The host service is passed as the Context, so every system service and package
			// lookup below goes through it.
			Inventory inventory = new Inventory(hostService);
			inventory.disks = readDiskUsage();
			inventory.doWriteInventory();

			// serialize to XML as String
			inventory.writer.close();
			String xmlResult = inventory.writer.toString();
			
			// remove XML prolog. will be written separately
			int prologEnd = xmlResult.indexOf("?>");
			// The serializer writes its own declaration; everything up to and including the first
			// "?>" is cut off so the fixed declaration written below is the only one, while an
			// index of 0 or -1 leaves the text unchanged.
			if (prologEnd > 0) {
				xmlResult = xmlResult.substring(prologEnd + "?>".length());
			}
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(filePath);
				fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
				fileWriter.write(xmlResult);
			} finally {
				// A write error still propagates to the outer catch and yields 5, but an error
				// while closing is only logged, so the method can still return 0.
				if (fileWriter != null) {
					try { 
						fileWriter.close(); 
					} catch (IOException e) {
						WLog.w("Inventory: error", e);
					}
				}
			}
			WLog.v("Inventory: written successfully to " + filePath);
			return 0;
		} catch (Exception e) {
			WLog.w("Inventory: error", e);
			return 5;
		}
	}

	private Inventory(Context context) throws IOException {
		this.context = context;
		writer = new StringWriter();
		serializer = Xml.newSerializer();
		serializer.setOutput(writer);
	}
	
	/**
	 * One df row: a filesystem or mount name with total and available sizes in kilobytes; a value
	 * not found in the row stays 0.
	 */
	private static class DiskUsage {
		String name;
		long total;
		long available;
	}
	
	/**
	 * Digits followed by an optional single K, M or G suffix; find() takes the first such run in
	 * the token.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("(\\d+)([KMG]?)");
	
	/**
	 * Converts a df size token to kilobytes. For example, "512M" gives 524288, "2G" gives 2097152,
	 * "300K" gives 300, and "4096" (no suffix: df's 1K blocks) gives 4096. Input with no digits
	 * gives 0.
	 */
	private static long parseSize(String desc) {
		Matcher m = SIZE_PATTERN.matcher(desc);
		if (!m.find()) {
			return 0;
		}
		long num = Long.parseLong(m.group(1));
		String unit = m.group(2);
		if (unit.equals("K")) {
			// return as KB by default
		} else if (unit.equals("M")) {
			num *= 1024;
		} else if (unit.equals("G")) {
			num *= 1024 * 1024;
		}
		return num;
	}

	/**
	 * Reads lastUpdateTime by reflection, and only on API level 9 and later; on older levels or
	 * any reflection failure it returns null, which addAttribute turns into a missing
	 * Application_Date.
	 */
	private static String formatLastUpdateTime(PackageInfo pi, SimpleDateFormat dateFormatter) {
		if (Build.VERSION.SDK_INT >= 9) {
			try {
				Field field = PackageInfo.class.getField("lastUpdateTime");
				long date = field.getLong(pi);
				return dateFormatter.format(new Date(date));
			} catch (Exception e) {
			}
		} 
		return null;
	}
	
	/**
	 * Calls Display.getName by reflection, so a platform without that method, a failing call or a
	 * null name all fall back to "DefaultDisplay".
	 */
	private static String getDisplayName(Display display) {
		try {
			Method method = Display.class.getMethod("getName");
			String displayName = (String) method.invoke(display);
			if (displayName != null) {
				return displayName;
			}
		} catch (Exception e) {
		} 
		return "DefaultDisplay";
	}
	
	/**
	 * Runs df and chooses a parser by its first line: a header starting with "Filesystem" means
	 * column output, anything else means the labelled kilobyte style.
	 */
	private static Vector readDiskUsage() throws IOException {
		Vector result = null;
		BufferedReader r = null;
		try {
			Process dfProcess = Runtime.getRuntime().exec("df");
			r = new BufferedReader(new InputStreamReader(dfProcess.getInputStream()), 1024);
			// Marks the stream start so the first line can be read again; the mark limit matches
			// the reader's buffer size.
			r.mark(1024);
			String line = r.readLine();
			if (line.matches("^Filesystem.*")) {
				// human format
				result = parseDfHumanLines(r);
			} else {
				// Kilobyte format
				r.reset();
				result = parseDfKilobyteLines(r);
			}
		} finally {
			if (r != null) {
				r.close();
			}
		}
		return result;
	}

	/**
	 * Parses lines such as "/system: 516624K total, 516012K used, 612K available": the name is the
	 * text before the first colon and whitespace, and each number-K-word pair is matched, keeping
	 * only total and available, so this example gives total 516624 and available 612.
	 */
	private static Vector parseDfKilobyteLines(BufferedReader r) throws IOException {
		Vector result = new Vector();
		Pattern pattern = Pattern.compile("(\\d+)K\\s+(\\w+)");
		while (true) {
			String line = r.readLine();
			if (line == null) {
				break;
			}
			DiskUsage disk = new DiskUsage();
			// A split limit of 2 keeps any later colons inside the value part.
			String[] parts = line.split(":\\s+", 2);
			disk.name = parts[0];
			Matcher m = pattern.matcher(parts[1]);
			while(m.find()) {
				long value = Long.parseLong(m.group(1));
				String valueUnit = m.group(2);
				if (valueUnit.equals("total")) {
					disk.total = value;
				} else if (valueUnit.equals("available")) {
					disk.available = value;
				}
			}
			result.add(disk);
		}
		return result;
	}

	/**
	 * Parses header-style df columns: name, size, used, available, each with or without a unit.
	 * Group 3 (used) is skipped. Lines that do not match, such as ones with wrapped long names, are
	 * dropped.
	 */
	private static Vector parseDfHumanLines(BufferedReader r) throws IOException {
		Vector result = new Vector();
		// For example "/data 2G 1G 512M" gives name /data, total 2097152 and available 524288.
		Pattern pattern = Pattern.compile("^(\\S+)\\s+(\\d+[KMG]?)\\s+(\\d+[KMG]?)\\s+(\\d+[KMG]?)");
		while (true) {
			String line = r.readLine();
			if (line == null) {
				break;
			}
			Matcher m = pattern.matcher(line);
			if (m.find()) {
				DiskUsage disk = new DiskUsage();
				disk.name = m.group(1);
				disk.total = parseSize(m.group(2));
				disk.available = parseSize(m.group(4));
				result.add(disk);
			}
		}
		return result;
	}

	/**
	 * Skips null values so an optional field simply leaves its attribute out; like every attribute
	 * call it must follow the start tag of its element and come before any child tag.
	 */
	private void addAttribute(String key, String value) throws IOException {
		if (value != null) {
			serializer.attribute("", key, value);
		}
	}

	/**
	 * Reads a public long field by name through reflection, so a field absent on the running
	 * platform yields 0 instead of failing; it is package-visible and static so the anonymous
	 * stats observer can call it.
	 */
	static long getStatsField(PackageStats stats, String fieldName) {
		try {
			Field field = stats.getClass().getField(fieldName);
			return field.getLong(stats);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Chooses a device name in order: the net.hostname property, then the resolved local host name
	 * unless it is empty or "localhost", then the host id from AppHost, then Build.MODEL.
	 */
	private static String getComputerName() {
		String result = getNetHostname();
		if (result == null || result.length() == 0) {
			result = null;
			try {
				InetAddress localHost = InetAddress.getLocalHost();
				result = localHost.getHostName();
			} catch (UnknownHostException e) {
			}
			if (result == null || result.length() == 0 || result.equals("localhost")) {
				// localhost computer name is useless value, use something else
				result = AppHost.getInstance() != null ? AppHost.getInstance().getHostId() : null;
				if (result == null || result.length() == 0) {
					result = Build.MODEL;
				}
			}
		}
		return result;
	}

	// reads the "net.hostname" system property
	private static String getNetHostname() {
		String result = null;
		BufferedReader r = null;
		Process process = null;
		try {
			// Runs getprop and takes the first output line; an exec failure leaves null, and the
			// process is destroyed afterwards whether or not reading worked.
			process = Runtime.getRuntime().exec("getprop net.hostname");
			r = new BufferedReader(new InputStreamReader(process.getInputStream()));
			result = r.readLine();
		} catch (IOException e) {
		} finally {
			if (process != null) {
				process.destroy();
			}
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Writes one Network_Address per address: Category 1 for the Wi-Fi MAC from WifiManager,
	 * Category 2 for each address of each network interface, so an interface with both an IPv4 and
	 * an IPv6 address produces two elements.
	 */
	private void writeNetwork() throws IOException {
		serializer.startTag("", "Network");
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		if (wi != null) {
			String macAddress = wi.getMacAddress();
			if (macAddress != null) {
				serializer.startTag("", "Network_Address");
				serializer.attribute("", "Name", "WLAN MAC Address");
				serializer.attribute("", "Category", "1");
				serializer.attribute("", "Address", macAddress);
				serializer.endTag("", "Network_Address");
			}
		}
		
		// getNetworkInterfaces returns null when no interfaces are found, in which case only the
		// MAC entry is written.
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		if (interfaces != null) {
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
				Enumeration addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = (InetAddress) addrs.nextElement();
					serializer.startTag("", "Network_Address");
					serializer.attribute("", "Name", iface.getDisplayName());
					serializer.attribute("", "Category", "2");
					serializer.attribute("", "Type", "Unspecified");
					serializer.attribute("", "Address", addr.getHostAddress());
					serializer.endTag("", "Network_Address");
				}
			}
		}
		serializer.endTag("", "Network");
	}

	/**
	 * Writes the Components section in a fixed order: Storage when disks is set, Display, Network,
	 * then Power_and_Cooling when a battery broadcast exists.
	 */
	private void writeComponents() throws IOException {
		serializer.startTag("", "Components");
		
		// serialize disks usage
		if (disks != null) {
			serializer.startTag("", "Storage");
			serializer.startTag("", "Disks");
			for (Iterator i = disks.iterator(); i.hasNext();) {
				DiskUsage disk = (DiskUsage)i.next();
				serializer.startTag("", "HardDisk");
				serializer.attribute("", "Name", disk.name);
				serializer.attribute("", "Size", String.valueOf(disk.total));
				serializer.attribute("", "Available", String.valueOf(disk.available));
				// The percentage is rounded down: a total of 1000 KB with 250 available gives 25,
				// and a total of 0 writes -1 instead of dividing.
				if (disk.total > 0)
					serializer.attribute("", "Available_Pct", String.valueOf(disk.total > 0 ? disk.available * 100L / disk.total : 0));
				else
					serializer.attribute("", "Available_Pct", "-1");
				serializer.attribute("", "Size_Unit", "KB");
				serializer.endTag("", "HardDisk");
			}
			serializer.endTag("", "Disks");	
			serializer.endTag("", "Storage");
		} 
		
		// screen size
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		int format = display.getPixelFormat();
		PixelFormat pxFormat = new PixelFormat();
		// Fills pxFormat from the display's format code; only bitsPerPixel is used.
		PixelFormat.getPixelFormatInfo(format, pxFormat);
		
		String screenSize = screenWidth + "x" + screenHeight;
		String bitsPerPixel = Integer.toString(pxFormat.bitsPerPixel);
		
		serializer.startTag("", "Display");
		serializer.startTag("", "Display_Adapter");
		serializer.attribute("", "Name", getDisplayName(display));
		serializer.attribute("", "Mode", screenSize);
		serializer.attribute("", "Display_Adapter_Bits_Per_Pixels", bitsPerPixel);
		serializer.endTag("", "Display_Adapter");
		serializer.endTag("", "Display");
		
		writeNetwork();
		
		// battery information
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky battery intent without registering
		// anything, or null when there is none.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus != null) {
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int voltageMV = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			// Converts millivolts to volts, so 4150 gives 4.15.
			float voltage = Float.valueOf(voltageMV) / 1000;
			// Integer division rounds down, so level 7 on scale 9 gives 77, and a scale of 0 or
			// less gives 0 rather than dividing.
			int percentage = scale > 0? (level * 100) / scale : 0;
			serializer.startTag("", "Power_and_Cooling");
			serializer.startTag("", "External_Power");
			serializer.attribute("", "Name", "AC Power");
			// Any nonzero plugged value, whatever the power source, counts as On Line.
			serializer.attribute("", "Status", plugged != 0 ? "On Line" : "Off Line");
			serializer.endTag("", "External_Power");
			serializer.startTag("", "Battery");
			serializer.attribute("", "Name", "Main Battery");
			serializer.attribute("", "Category", "Main Battery");
			serializer.attribute("", "Mode", 
					status == BatteryManager.BATTERY_STATUS_CHARGING? "Charging" :
					status == BatteryManager.BATTERY_STATUS_DISCHARGING ? "Discharging" :
					status == BatteryManager.BATTERY_STATUS_FULL ? "Full" :
					status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ? "Not Charging" : "Unknown");
			serializer.attribute("", "Volts", String.valueOf(voltage));
			serializer.attribute("", "Available_Pct", String.valueOf(percentage));
			serializer.endTag("", "Battery");	
			serializer.endTag("", "Power_and_Cooling");
		}
		
		serializer.endTag("", "Components");
	}
	
	/**
	 * Asks Environment.isExternalStorageEmulated by reflection; it returns false when the method
	 * is absent or the call fails.
	 */
	private static boolean isExternalStorageEmulated() {
		try {
			Method method = Environment.class.getMethod("isExternalStorageEmulated");
			return (Boolean) method.invoke(null);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Splits whole seconds into days, hours, minutes and seconds; the day prefix appears only when
	 * nonzero and the rest is zero-padded to two digits, so 450127 gives 5T05:02:07 and 3725 gives
	 * 01:02:05.
	 */
	public static String formatUptime(long totalSeconds) {
		int seconds = (int) (totalSeconds % 60);
		int minutes = (int) ((totalSeconds / (60)) % 60);
		int hours = (int) ((totalSeconds / (60 * 60)) % 24);
		int days = (int) (totalSeconds / (24 * 60 * 60));
		StringBuilder sb = new StringBuilder();
		if (days != 0) {
			sb.append(days).append("T");
		}
		if (hours < 10) {
			sb.append(0);
		}
		sb.append(hours).append(":");
		if (minutes < 10) {
			sb.append(0);
		}
		sb.append(minutes).append(":");
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);
		return sb.toString();
	}

	/**
	 * Implemented in the native library loaded at class initialization; the result becomes the
	 * install version attribute of the Summary.
	 */
	private native String getProductVersion();

	/**
	 * Also native; the result becomes the serial number attribute of the Summary and is left out
	 * when null.
	 */
	private native String getLicenseNumber();
	
	/**
	 * Writes one Installed_Application per package that PackageManager reports, with its requested
	 * permissions and, when the size query answers within two seconds, its storage sizes in bytes.
	 */
	private void writeInstalledApplications() throws IOException {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		serializer.startTag("", "Software");
		serializer.startTag("", "Installed_Applications");
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

		Method packageSizeInfoMethod = null;
		try {
			// When getPackageSizeInfo cannot be found the method stays null, the invoke below
			// throws, and its catch releases the permit, so sizes are simply left out.
			packageSizeInfoMethod = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		} catch (Exception e) {
			WLog.e("Inventory : \"getPackageSizeInfo()\" method not found", e);
		}

		for (PackageInfo pi : apps) {
			boolean isPreinstalled = false;
			// A one-permit semaphore used as a completion signal: it is taken at once, given back
			// by the stats callback or by the catch when the query fails, and waited on again
			// before the size attributes are written.
			final Semaphore ready = new Semaphore(1, true);

			try {
				ready.acquire();
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pi.packageName, 0);
				// System apps are those with FLAG_SYSTEM set; a package that cannot be found
				// leaves isPreinstalled false.
				isPreinstalled = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			} catch (InterruptedException e) {
				WLog.v("Inventory : package size wait was interrupted", e);
			} catch (PackageManager.NameNotFoundException e) {
				WLog.e("Inventory : application info not found", e);
			}

			// read permissions
			String[] permissions = pi.requestedPermissions;

			// read package size
			final PackageSizes sizes = new PackageSizes();
			try {
				// here we read package data, code, cache, external etc sizes
				packageSizeInfoMethod.invoke(pm, pi.packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
						sizes.cacheSize = packageStats.cacheSize;
						sizes.dataSize = packageStats.dataSize;
						sizes.codeSize = packageStats.codeSize;
						sizes.externalCodeSize = getStatsField(packageStats, "externalCodeSize");
						sizes.externalDataSize = getStatsField(packageStats, "externalDataSize");
						sizes.externalCacheSize = getStatsField(packageStats, "externalCacheSize");
						sizes.externalMediaSize = getStatsField(packageStats, "externalMediaSize");
						sizes.externalObbSize = getStatsField(packageStats, "externalObbSize");
						// The total counts code, data, external code, external data, media and OBB
						// sizes but not cache, which has its own Cache_Size attribute.
						sizes.totalSize = sizes.externalCodeSize + sizes.externalDataSize + packageStats.codeSize + packageStats.dataSize + sizes.externalMediaSize + sizes.externalObbSize;
						sizes.completed = true;
						ready.release();
					}
				});
			} catch (Exception e) {
				// Releasing here lets the later wait return at once instead of blocking for the
				// full two seconds.
				ready.release();
			}

			serializer.startTag("", "Installed_Application");
			ApplicationInfo appInfo = pi.applicationInfo;
			// The label comes from PackageManager when applicationInfo exists; otherwise the
			// package name serves as the application name.
			if(appInfo != null) {
				serializer.attribute("", "Application_Name", pm.getApplicationLabel(appInfo).toString());
			} else {
				serializer.attribute("", "Application_Name", pi.packageName);
			}
			addAttribute("Application_Date", formatLastUpdateTime(pi, dateFormatter));
			if (pi.versionName != null) {
				serializer.attribute("", "Application_Version", pi.versionName);
			}
			serializer.attribute("", "Application_Build", Integer.toString(pi.versionCode));
			serializer.attribute("", "Preinstalled", Integer.toString(isPreinstalled ? 1 : 0));
			if (permissions != null) {
				// Joins the requested permissions with commas and drops the trailing one, so [A,
				// B] gives "A,B" and an empty array gives an empty attribute; a null array leaves
				// Permissions out.
				StringBuilder sb = new StringBuilder();
				for (String perm : permissions) {
					sb.append(perm).append(',');
				}
				if (sb.length() != 0) {
					serializer.attribute("", "Permissions", sb.substring(0, sb.length() - 1));
				} else {
					serializer.attribute("", "Permissions", "");
				}
			}
			if(appInfo != null && appInfo.dataDir != null) {
				serializer.attribute("", "Application_Path", appInfo.dataDir);
			}
			serializer.attribute("", "Application_Product_ID", pi.packageName);
			if(appInfo != null && appInfo.sourceDir != null) {
				serializer.attribute("", "Application_Package", appInfo.sourceDir);
			}
			
			boolean acquired = false;
			try {
				// Waits up to two seconds for the size callback; the element is still open, so
				// size attributes can only be added before its end tag.
				acquired = ready.tryAcquire(2000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				WLog.e(e.getLocalizedMessage(), e);
			}
			// completed is checked as well as acquired, so a permit obtained through the failure
			// path writes no sizes, and a callback arriving after the timeout is ignored.
			if(acquired && sizes.completed) {
				serializer.attribute("", "Total_Size", Long.toString(sizes.totalSize));
				// With emulated external storage, external code and OBB count toward
				// Applications_Size and external data and media toward Data_Size; otherwise
				// internal and external values are reported as separate attributes.
				if(isExternalStorageEmulated()) {
					serializer.attribute("", "Applications_Size", Long.toString(sizes.codeSize + sizes.externalCodeSize + sizes.externalObbSize));
					serializer.attribute("", "Data_Size", Long.toString(sizes.dataSize + sizes.externalDataSize + sizes.externalMediaSize));
				} else {
					serializer.attribute("", "Applications_Size", Long.toString(sizes.codeSize));
					serializer.attribute("", "Data_Size", Long.toString(sizes.dataSize));
					serializer.attribute("", "External_Data_Size", Long.toString(sizes.externalDataSize));
					serializer.attribute("", "External_Code_Size", Long.toString(sizes.externalCodeSize));
				}
				serializer.attribute("", "Cache_Size", Long.toString(sizes.cacheSize + sizes.externalCacheSize));
				serializer.attribute("", "Size_Unit", "Bytes");
			}
			// The semaphore is created anew for each package, so this release never affects the
			// next one.
			ready.release();
		
			serializer.endTag("", "Installed_Application");
		}
		serializer.endTag("", "Installed_Applications");
		serializer.endTag("", "Software");
	}

	/**
	 * Writes the whole document, nesting Generation, Summary, Hardware, Components and Software
	 * inside System_Information; the order is fixed because the serializer cannot go back.
	 */
	private void doWriteInventory() throws IllegalArgumentException, IllegalStateException,
			IOException {
		serializer.startDocument("UTF-8", true);
		
		serializer.startTag("", "System_Information");
		
		serializer.startTag("", "Generation");
		serializer.attribute("", "Generation_Date", "");
		serializer.attribute("", "Generation_Method", "3");
		serializer.attribute("", "Generation_Phonebook", "");
		serializer.attribute("", "Generation_Host_ID", "");
		serializer.attribute("", "Generation_Host_Phone_Number", "");
		serializer.attribute("", "Generation_Communication_Profile", "");
		serializer.endTag("", "Generation");
		
		String dataDir = null;
		try {
			// When the app's own package cannot be found, dataDir stays null and the install
			// directory attribute is left out.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			dataDir = appInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			WLog.w("Inventory: error", e);
		}

		String licenseNumber = getLicenseNumber();
		String productVersion = getProductVersion();
		
		serializer.startTag("", "Summary");
		
		// summary
		serializer.attribute("", "Summary_OS_Build", Build.DISPLAY); 	// The display name of the operating system.
		serializer.attribute("", "Summary_OS_Name", "Android");	// The operating system name.
		serializer.attribute("", "Summary_OS_Type", "Mobile OS");	// The type of OS.
		serializer.attribute("", "Summary_OS_Version", Build.VERSION.RELEASE); // The version of the operating system.
		
		// elapsedRealtime counts milliseconds since boot, including deep sleep; dividing by 1000
		// drops the fraction of a second.
		long uptimeSec = SystemClock.elapsedRealtime() / 1000;
		serializer.attribute("", "Summary_OS_Up_Time", formatUptime(uptimeSec)); // The system up-time as [Days "T"]hh:mm:ss, for example 5T14:12:07.
		serializer.attribute("", "Summary_Computer_Name", getComputerName()); // The name of the computer being inventoried.
		
		// Android specific
		addAttribute("Summary_System_Manufacturer", Build.MANUFACTURER);
		addAttribute("Summary_System_Model", Build.MODEL);
		addAttribute("Summary_System_Type", Build.BOARD);
		addAttribute("Summary_IMEI", HostService.getDeviceImei());
		
		// Both collectors must run before their fields are read; the Processor and Memory elements
		// further down reuse the same results.
		processorInfo.collect();
		memoryInfo.collect();
		
		addAttribute("Summary_Processor_Description", processorInfo.processor);
		addAttribute("Summary_Processor_Count", processorInfo.label);
		addAttribute("Summary_Processor_Speed", processorInfo.maxFreqMhz);
		addAttribute("Summary_Processor_Model", processorInfo.osArch);
		
		// Memory attributes appear only when memoryInfo reports that it found memory data.
		if (memoryInfo.hasMemInfo) {
			addAttribute("Summary_Memory_Physical_Total", memoryInfo.memTotal);
			addAttribute("Summary_Memory_Physical_Available", memoryInfo.memFree);
			addAttribute("Summary_Memory_Load", memoryInfo.memUsedPercent);
		}
		
		// WiFi strength in %
		String wifiSignalStrength = null;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> apList = wm.getScanResults();
		if (apList != null) {
			// take the first scan result
			for (Iterator i = apList.iterator(); i.hasNext();) {
				ScanResult scan = (ScanResult) i.next();
				// ScanResult.level is in dBm, so adding 100 turns -60 dBm into "40"; with no scan
				// results the attribute is left out.
				wifiSignalStrength = scan.level + 100 + "";
				break;
			}
		}
		addAttribute("Summary_WiFi_Signal_Strength_Pct", wifiSignalStrength); 
		
		IntentFilter batteryFilter  = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, batteryFilter );
		// For example, level 45 with scale 100 gives 45.0. The -1 defaults make a missing extra
		// come out as 100.0. Without a battery broadcast the level is left out.
		if (batteryStatus != null) {
			float batteryLevel = (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			addAttribute("Summary_Battery_Level", String.valueOf(batteryLevel));
		}
		
		addAttribute("Summary_NetOp_Install_Directory", dataDir); // The installation directory of the product.
		addAttribute("Summary_NetOp_Serial_Number", licenseNumber); // The serial number of the installed product license.
		serializer.attribute("", "Summary_NetOp_Install_Version", productVersion); // The version of the installed product.
		serializer.attribute("", "Summary_NetOp_Suite", "Host"); // The product that has been inventoried.
		serializer.attribute("", "Summary_NetOp_Licensed_To", "?"); // The registered user of the installed product; not known here.
		serializer.attribute("", "Summary_Locale", Locale.getDefault().getDisplayLanguage()); // The current locale on the computer being inventoried.
		serializer.attribute("", "Summary_Time_Zone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)); // The current time zone of the computer being inventoried.
		serializer.attribute("", "Summary_SMBIOS_Version", Build.BOOTLOADER + " (Bootloader)"); // The bootloader version stands in for the SMBIOS version.
		serializer.endTag("", "Summary");
		
		serializer.startTag("", "Hardware");
		
		// Computer Information: we have only one "computer"
		serializer.startTag("", "Computer");
		serializer.attribute("", "Name", "Android Mobile Device");
		serializer.attribute("", "Category", "Android Device");
		serializer.attribute("", "Model", Build.MODEL);  
		addAttribute("SerialNo", HostService.getDeviceSerialNumber()); 
		serializer.attribute("", "Manufacturer", Build.MANUFACTURER); 
		serializer.attribute("", "Version", Build.VERSION.RELEASE); 
		serializer.endTag("", "Computer");
		
		// CPU information
		serializer.startTag("", "Processor");
		serializer.attribute("", "Name", "CPU0");
		serializer.attribute("", "Categoty", Build.CPU_ABI);
		serializer.attribute("", "Status", "OK");
		serializer.attribute("", "Usage", "CPU");
		// Processor fields that are null leave their attribute out through addAttribute.
		addAttribute("Speed", processorInfo.curFreq);
		addAttribute("Max_Speed", processorInfo.maxFreq);
		addAttribute("Manufacturer", processorInfo.implementer);
		addAttribute("Version", processorInfo.summary);
		serializer.endTag("", "Processor");
		
		// memory
		serializer.startTag("", "Memory");
		// Each Memory_System block is written only when memoryInfo flags that source as present,
		// so the Memory element may end up empty.
		if (memoryInfo.hasMemInfo) {
			serializer.startTag("", "Memory_System");
			serializer.attribute("", "Name", "Physical Memory");
			serializer.attribute("", "Category", "Memory");
			serializer.attribute("", "Size", memoryInfo.memTotal);
			serializer.attribute("", "Available", memoryInfo.memFree);
			serializer.attribute("", "Available_Pct", memoryInfo.memFreePercent);
			serializer.attribute("", "Size_Unit", memoryInfo.memUnit);
			serializer.endTag("", "Memory_System");
		}
		if (memoryInfo.hasDataStorage) {
			serializer.startTag("", "Memory_System");
			serializer.attribute("", "Name", "Internal Storage");
			serializer.attribute("", "Category", "Memory");
			serializer.attribute("", "Size", memoryInfo.dataTotal);
			serializer.attribute("", "Available", memoryInfo.dataAvailable);
			serializer.attribute("", "Available_Pct", memoryInfo.dataAvailablePercent);
			serializer.attribute("", "Size_Unit", memoryInfo.dataUnit);
			serializer.endTag("", "Memory_System");
		}
		if (memoryInfo.hasExternalStorage) {
			serializer.startTag("", "Memory_System");
			serializer.attribute("", "Name", "External Storage");
			serializer.attribute("", "Category", "Memory");
			serializer.attribute("", "Size", memoryInfo.externalTotal);
			serializer.attribute("", "Available", memoryInfo.externalAvailable);
			serializer.attribute("", "Available_Pct", memoryInfo.externalAvailablePercent);
			serializer.attribute("", "Size_Unit", memoryInfo.externalUnit);
			serializer.endTag("", "Memory_System");
		}
		serializer.endTag("", "Memory");
		
		serializer.endTag("", "Hardware");
		
		// storage, network, components
		writeComponents();
		
		// applications
		writeInstalledApplications();
		
		serializer.endTag("", "System_Information");
		
		serializer.endDocument();
	}
}
