/*
 * Hashes bytes with SHA-256 into a lowercase hex string, or logs and returns null if the algorithm
 * is unavailable.
 */
package com.prileza.utils;

import com.prileza.utils.common.WLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
	public static String sha256Hex(final byte[] data) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(data);
			StringBuilder hex = new StringBuilder();
			for (byte octet : hash) {
				String s = Integer.toHexString(0xFF & octet);
				// Pads one-digit values, so 0x0A gives "a" and is written as "0a"; the 32-byte
				// digest therefore always yields 64 characters.
				if (s.length() == 1) {
					hex.append("0");
				}
				hex.append(s);
			}
			result = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			WLog.e("HashUtils: No SHA-256", e);
		}
		return result;
	}
}
