/*
 * Computes lower-case hex digests with java.security.MessageDigest. The two hash methods take
 * bytes or UTF-8 text and use SHA-1, while firstHash and secondHash stream content through
 * hashStream with MD5 or SHA-1. Every result passes through toHex. Every digest lookup goes
 * through digest, which turns a missing algorithm into an unchecked exception. Stream hashing
 * never throws on a read failure or an interrupt; it returns null instead, and it closes the
 * stream only when the caller asks.
 */
package com.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests: SHA-1 for passwords and signatures, and the two checksums of a file's properties
 * (first MD5, second SHA-1).
 */
public final class HashUtils {
	private HashUtils() {
	}

	/** SHA-1 of the bytes, as lower-case hex. */
	public static String hash(byte[] data) {
		// Each call gets a new MessageDigest instance, so concurrent callers share no digest
		// state.
		MessageDigest md = digest("SHA-1");
		return toHex(md.digest(data));
	}

	/** SHA-1 of the text's UTF-8 bytes, as lower-case hex. */
	public static String hash(String text) {
		// The charset is fixed rather than the platform default, so the same text gives the same
		// digest on every device.
		return hash(text.getBytes(Charset.forName("UTF-8")));
	}

	/** MD5 of the stream's content; null when it cannot be read. */
	public static String firstHash(InputStream in, boolean close) {
		return hashStream(in, "MD5", close);
	}

	/** SHA-1 of the stream's content; null when it cannot be read. */
	public static String secondHash(InputStream in, boolean close) {
		return hashStream(in, "SHA-1", close);
	}

	private static String hashStream(InputStream in, String algorithm, boolean close) {
		if (in == null) {
			return null;
		}
		try {
			MessageDigest md = digest(algorithm);
			// The content is read in 64 KiB chunks, and only the first n bytes of each read are
			// fed to the digest.
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// This check runs once per chunk, so a cancelled thread stops early. The partial
				// digest is discarded, and isInterrupted leaves the interrupt flag set for the
				// caller.
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				md.update(buffer, 0, n);
			}
			return toHex(md.digest());
		} catch (IOException e) {
			return null;
		} finally {
			// This runs on every exit, including the null returns, so a caller that passes
			// close=true never closes the stream itself.
			if (close) {
				closeQuietly(in);
			}
		}
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// The failure is made unchecked so the public methods declare no exception for an
			// algorithm lookup.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two digits, high nibble first, and the mask after the shift drops
			// sign extension. For example, byte -1 (0xFF) gives 15 and 15, which print as "ff",
			// not a negative digit.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static void closeQuietly(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}
}
