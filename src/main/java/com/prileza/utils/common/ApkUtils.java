package com.prileza.utils.common;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ApkUtils
{
	private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;

	/**
	 * @return the zip comment of the app's own APK, or null when it has none or can't be read.
	 */
	public static String getApkComment(Context context)
	{
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
			long length = file.length();
			// The end-of-central-directory record is the last 22 bytes plus a comment of up to 64 KiB.
			int window = (int) Math.min(length, END_OF_CENTRAL_DIRECTORY_SIZE + 0xFFFF);
			byte[] tail = new byte[window];
			file.seek(length - window);
			file.readFully(tail);
			for (int i = window - END_OF_CENTRAL_DIRECTORY_SIZE; i >= 0; i--) {
				if (tail[i] == 0x50 && tail[i + 1] == 0x4b && tail[i + 2] == 5 && tail[i + 3] == 6) {
					int commentLength = (tail[i + 20] & 0xff) | ((tail[i + 21] & 0xff) << 8);
					if (commentLength == 0 || i + END_OF_CENTRAL_DIRECTORY_SIZE + commentLength > window)
						return null;
					return new String(tail, i + END_OF_CENTRAL_DIRECTORY_SIZE, commentLength, "UTF-8");
				}
			}
		} catch (IOException e) {
			WLog.v("ApkUtils: cannot read the APK comment", e);
		} finally {
			if (file != null)
				IoUtils.closeQuietly(file);
		}
		return null;
	}
}
