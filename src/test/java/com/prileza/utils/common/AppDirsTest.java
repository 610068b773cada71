package com.prileza.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Log;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppDirsTest
{
	/**
	 * Writes with commit rather than apply, so the flag is on disk before the next path lookup in
	 * this test.
	 */
	private void setPrivateConfigDir(Context context, boolean on)
	{
		context.getSharedPreferences("prefsMultiprocess", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("settingsPrivateConfigDir", on).commit();
	}

	@Test
	public void configFolderIsTheBrandFolderOnExternalStorageUnlessPrivate() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Expected config folder: the brand folder name under the external storage root.
		File sdcard = new File(Environment.getExternalStorageDirectory(), context.getString(com.netop.host.v10.R.string.brand_folder_name));
		assertEquals(new File(sdcard, "host.xml").getAbsolutePath(), AppDirs.getSdcardConfigPath("host.xml"));
		// A null file name gives the folder itself, with no trailing name.
		assertEquals(sdcard.getAbsolutePath(), AppDirs.getSdcardConfigPath(null));

		// The file has to exist on external storage first, or the move has nothing to carry and
		// the checks on both places below fail.
		sdcard.mkdirs();
		new FileOutputStream(new File(sdcard, "host.xml")).close();
		AppDirs.moveFileToPrivate("host.xml");
		// The test sets the flag itself after the move; from then on the lookup is expected to
		// give the app's private files folder.
		setPrivateConfigDir(context, true);
		File privateFile = new File(context.getFilesDir(), "host.xml");
		assertEquals(privateFile.getAbsolutePath(), AppDirs.getSdcardConfigPath("host.xml"));
		assertTrue(privateFile.exists());
		assertFalse(new File(sdcard, "host.xml").exists());

		AppDirs.moveFileToSdcard("host.xml");
		setPrivateConfigDir(context, false);
		assertTrue(new File(AppDirs.getSdcardConfigPath("host.xml")).exists());
		assertFalse(privateFile.exists());
	}

	@Test
	public void verboseLinesAreLoggedOnlyAtVerbosityOneOrMore()
	{
		WLog.setVerbosityMode(0);
		WLog.v("hidden line");
		WLog.setVerbosityMode(1);
		WLog.v("shown line");
		// Only VERBOSE items are joined, so the result equals the second line alone when the line
		// logged at mode 0 is dropped.
		StringBuilder verbose = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.type == Log.VERBOSE)
				verbose.append(item.msg);
		assertEquals("shown line", verbose.toString());
	}
}
