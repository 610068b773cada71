package com.prileza.utils.common;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothName
{
	/**
	 * @return the local adapter's name, or null when there is no adapter or it may not be read.
	 */
	public static String getBluetoothName()
	{
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter == null ? null : adapter.getName();
		} catch (SecurityException e) {
			WLog.v("BluetoothName: no permission to read the name", e);
			return null;
		}
	}
}
