package com.prileza.utils.common;

import android.content.Context;
import android.os.Environment;

import com.prileza.app.CurrentApplication;

import java.io.File;

/**
 * The app's folders. The config folder is the brand folder on external storage, or the app's
 * private files folder while the private-config-dir setting is on (the setting moves host.xml and
 * host.lic between the two).
 */
public final class AppDirs
{
	private static File sdcardConfigDir()
	{
		return new File(Environment.getExternalStorageDirectory(), CurrentApplication.getAppDirName());
	}

	private static File privateConfigDir()
	{
		return CurrentApplication.getAppContext().getFilesDir();
	}

	/**
	 * @param name a file in the config folder, or null for the folder itself
	 */
	public static String getSdcardConfigPath(String name)
	{
		File dir = CurrentApplication.usePrivateDirForConfig() ? privateConfigDir() : sdcardConfigDir();
		return name == null ? dir.getAbsolutePath() : new File(dir, name).getAbsolutePath();
	}

	public static String getPrivateConfigPath(String name)
	{
		return new File(privateConfigDir(), name).getAbsolutePath();
	}

	public static String getCachePath(String name)
	{
		Context context = CurrentApplication.getAppContext();
		return new File(context.getCacheDir(), name).getAbsolutePath();
	}

	/**
	 * @return whether external storage is mounted, writable when forWrite is true
	 */
	public static boolean hasConfigStorage(boolean forWrite)
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| (!forWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	public static boolean moveFileToPrivate(String name)
	{
		return moveFile(new File(sdcardConfigDir(), name), new File(privateConfigDir(), name));
	}

	public static boolean moveFileToSdcard(String name)
	{
		return moveFile(new File(privateConfigDir(), name), new File(sdcardConfigDir(), name));
	}

	private static boolean moveFile(File from, File to)
	{
		if (!from.exists())
			return false;
		to.getParentFile().mkdirs();
		boolean moved = from.renameTo(to);
		if (!moved)
			WLog.w("AppDirs: failed to move " + from + " to " + to);
		return moved;
	}
}
