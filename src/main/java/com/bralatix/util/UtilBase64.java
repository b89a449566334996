package com.bralatix.util;

import android.util.Base64;

/**
 * Base64 with the calls and flags of android.util.Base64, which does the work.
 */
public class UtilBase64 {
	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
