/*
 * Each constant holds its mark's bytes, and of() finds a file's mark by testing the constants in
 * declaration order.
 */
package com.android.util;

/**
 * The byte-order marks a text file may start with.
 */
public enum Bom {
	NONE(new byte[0]),
	UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }),
	UTF_32LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }),
	UTF_32BE(new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }),
	UTF_16LE(new byte[] { (byte) 0xFF, (byte) 0xFE }),
	UTF_16BE(new byte[] { (byte) 0xFE, (byte) 0xFF });

	final byte[] bytes;

	Bom(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The mark a file starting with head carries (the longest one that matches), or NONE. */
	static Bom of(byte[] head, int length) {
		for (Bom bom : values()) {
			// Marks longer than the bytes read are skipped, so head is never compared past length.
			if (bom == NONE || bom.bytes.length > length) {
				continue;
			}
			boolean match = true;
			// Order matters because the UTF-16LE mark is the first half of the UTF-32LE one: head
			// FF FE 00 00 with length 4 gives UTF_32LE, and with length 2 UTF_32LE is skipped and
			// UTF_16LE matches.
			for (int i = 0; i < bom.bytes.length && match; i++) {
				match = head[i] == bom.bytes[i];
			}
			if (match) {
				return bom;
			}
		}
		return NONE;
	}
}
