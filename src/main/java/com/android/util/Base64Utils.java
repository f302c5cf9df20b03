/*
 * Thin wrappers over android.util.Base64: encoding defaults to NO_WRAP, and decoding accepts text
 * in either alphabet.
 */
package com.android.util;

import android.util.Base64;

/**
 * Base64 of passwords, authorization headers and task tags, without line breaks.
 */
public final class Base64Utils {
	private Base64Utils() {
	}

	public static String encode(byte[] data) {
		return encode(data, Base64.NO_WRAP);
	}

	/** With android.util.Base64 flags, e.g. NO_WRAP | URL_SAFE (10) for a tag usable in a name. */
	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}

	/** The bytes of a Base64 text, in either alphabet; a malformed text gives an empty array. */
	public static byte[] decode(String text) {
		try {
			// Mapping '-' to '+' and '_' to '/' turns URL-safe text into the standard alphabet
			// that DEFAULT decodes; bad characters or padding raise the IllegalArgumentException
			// caught below.
			return Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
