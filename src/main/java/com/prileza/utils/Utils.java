/*
 * Builds a one-line JSON description of the host device: the OS family, the full release, a short
 * OS name with the SDK code name, and whether the device is a phone or a tablet. The tablet check
 * reads the screen configuration from the application context, and the JSON builder calls it for
 * the last field.
 */
package com.prileza.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.prileza.host.HostApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Utils {
	public static String getHostInfoJSON()
	{
		String osName;
		StringBuilder result = new StringBuilder();
		result.append("{\"os-fam\":\"Android\", ");
		result.append("\"os-ver\":\"").append(Build.VERSION.RELEASE).append("\", ");
		osName = "\"os-name\":\"Android ";
		// A release of "4.4.2" gives "Android 4.4", while a release without a dot is used whole.
		String[] versionParts = Build.VERSION.RELEASE.split("\\.");
		if (2 <= versionParts.length) {
			osName += versionParts[0] + "." + versionParts[1];
		} else {
			osName += Build.VERSION.RELEASE;
		}

		// Get version code name.
		String sdkName = null;
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				// Matches the VERSION_CODES constant whose value equals the running SDK level.
				// Fields that cannot be read as an int are skipped by the empty catch.
				if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT) {
					sdkName = "";
					// Strips maintenance suffixes and title-cases each word, so
					// ICE_CREAM_SANDWICH_MR1 becomes "Ice Cream Sandwich".
					String[] nameParts = field.getName().replaceAll("(_MR\\d+)", "")
							.split("_");
					for (int i = 0; i < nameParts.length; i++) {
						sdkName += Character.toUpperCase(nameParts[i].charAt(0))
								+ nameParts[i].toLowerCase().substring(1);
						if (i + 1 < nameParts.length) {
							sdkName += " ";
						}
					}
					break;
				}
			} catch (Exception e) {
			}
		}

		if (null != sdkName) {
			osName += " (" + sdkName + ")";
		}
		osName += "\", ";
		result.append(osName);
		String hwId = "\"dev-type\":\"";

		if (Utils.isTablet()) {
			hwId = hwId + "tablet" + "\"}";
		} else {
			hwId = hwId + "phone" + "\"}";
		}
		result.append(hwId);

		return result.toString();
	}

	public static boolean isTablet() {
		Context context = HostApplication.getAppContext();
		boolean xlarge = false;
		boolean	large = false;
		// With no context, or below SDK 11, the device counts as a phone.
		if( context != null && Build.VERSION.SDK_INT >= 11 ) {
			Configuration config = context.getResources().getConfiguration();
			try {
				// The method is looked up by reflection, so the class also loads on SDK levels that
				// lack it.
				Method isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				large = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_LARGE);
				xlarge = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			}
			catch( Exception e ) {
				large = false;
			}
		}
		return ( xlarge || large );
	}
}
