/*
 * Array helpers over java.util.Arrays; each returns a new array and leaves its inputs unchanged.
 */
package com.android.mixplorer.util;

import java.util.Arrays;

/**
 * Byte-array helpers of the AES-Crypt code.
 */
public final class ByteUtils {
	private ByteUtils() {
	}

	/** first followed by second, in a new array. */
	public static byte[] concat(byte[] first, byte[] second) {
		// copyOf sizes the result and copies first, then arraycopy puts second right after it:
		// lengths 3 and 2 give 5 bytes, with second at indexes 3 and 4.
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** The bytes from index from (inclusive) to index to (exclusive), in a new array. */
	public static byte[] copyRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}
}
