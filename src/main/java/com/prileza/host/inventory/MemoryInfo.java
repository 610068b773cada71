/*
 * Collects RAM and storage figures as kilobyte strings, each group with a has-flag that becomes
 * true only when that group was filled. collect reads MemTotal and MemFree from /proc/meminfo,
 * then queries StatFs for the data partition. It then does the same for external storage, but only
 * while that storage is mounted.
 */
package com.prileza.host.inventory;

import android.os.Environment;
import android.os.StatFs;

import com.prileza.utils.common.WLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MemoryInfo
{

    public boolean hasMemInfo = false;
    public String memTotal = null;
    public String memFree = null;
    public String memFreePercent = null;
    public String memUsedPercent = null;
    public String memUnit = null;
    
    public boolean hasDataStorage = false;
    public String dataTotal = null;
    public String dataAvailable = null;
    public String dataAvailablePercent = null;
    public String dataUnit = null;

    public boolean hasExternalStorage = false;
    public String externalTotal = null;
    public String externalAvailable = null;
    public String externalAvailablePercent = null;
    public String externalUnit = null;

    public final void collect()
    {
		BufferedReader reader = null;
		String line;
		
		// Read meminfo
		try{
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			long memFreeValue = 0;
			long memTotalValue = 0;
			// Matches a word key, a colon, whitespace and the leading digits, so "MemTotal:
			// 2048000 kB" yields MemTotal and 2048000 and the unit suffix is ignored.
			Pattern pattern = Pattern.compile("^(\\w+):\\s+(\\d+)");
			Matcher matcher;
			String key, value;
			
			// read memory information
			while ((line = reader.readLine()) != null)
			{
				matcher = pattern.matcher(line);
				if (matcher.find())
				{
					try
					{
						key = matcher.group(1);
						value = matcher.group(2);
						long number = Long.parseLong(value); // exception
						
						// Only these two keys are kept, and a later line with the same key
						// overwrites the earlier value.
						if (key.equals("MemTotal"))
						{
							memTotalValue = number;
						}
						else if (key.equals("MemFree"))
						{
							memFreeValue = number;
						}
					}
					catch (NumberFormatException e)
					{
						WLog.w("Inventory: MemInfo error", e);
					}
				}
			}
			
			// calculate values
			if (memTotalValue >= 0)
			{
				memTotal = Long.toString(memTotalValue);
				memFree = Long.toString(memFreeValue);
				// Percentages use integer division: free 500000 of total 2000000 gives 25. Used is
				// 100 minus that same truncated value, so the two always add up to 100.
				memFreePercent = Long.toString(memFreeValue*100/memTotalValue); //exc
				memUsedPercent = Long.toString(100-memFreeValue*100/memTotalValue);//exc
				memUnit = "KB";
				hasMemInfo = true;
			}
		}
		catch (Exception e)
		{
			// This catch covers opening the file as well as the percentage arithmetic above.
			WLog.w("Inventory: MemInfo error", e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					WLog.w("Inventory: MemInfo error", e);
				}
			}
		}
		
		// read data storage
		long availableBlocks = 0;
        long totalBlocks = 0;
        long blockSize = 0;
        
        // The storage queries sit outside the try above, so exceptions from StatFs are not caught
        // in this method.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
        // Reuses availableBlocks to hold kilobytes: 1000 blocks of 4096 bytes give 4096000 / 1024
        // = 4000.
        availableBlocks = availableBlocks * blockSize / 1024;
        
        totalBlocks = stat.getBlockCount();
        totalBlocks = totalBlocks * blockSize / 1024;
        
        // calculate values
        if (totalBlocks > 0)
        {
        	hasDataStorage = true;
        	dataUnit = "KB";
        	dataTotal = Long.toString(totalBlocks);
        	dataAvailable = Long.toString(availableBlocks);
        	// Truncated like the memory percentages: 1000 KB available of 4000 KB gives 25.
        	dataAvailablePercent = Long.toString(availableBlocks*100/totalBlocks);        	 
        }
        
        // external storage
        String state = Environment.getExternalStorageState();
		// External figures are gathered only in the mounted state; otherwise every external field
		// keeps its default.
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			File sdpath = Environment.getExternalStorageDirectory();
	        StatFs sdstat = new StatFs(sdpath.getPath());
	        blockSize = sdstat.getBlockSize();
	        availableBlocks = sdstat.getAvailableBlocks();
	        availableBlocks = availableBlocks * blockSize / 1024;
	        
	        totalBlocks = sdstat.getBlockCount();
	        totalBlocks = totalBlocks * blockSize / 1024;
	        
	        if (totalBlocks > 0)
	        {
	        	hasExternalStorage = true;
	        	externalUnit = "KB";
	        	externalTotal = Long.toString(totalBlocks);
	        	externalAvailable = Long.toString(availableBlocks);
	        	externalAvailablePercent = Long.toString(availableBlocks*100/totalBlocks);
	        }
		}
    }
}
