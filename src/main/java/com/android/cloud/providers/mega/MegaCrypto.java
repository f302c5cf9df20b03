/*
 * Groups the MEGA protocol's crypto steps as static helpers over raw byte arrays. Login derives a
 * password key with passwordHash and a login hash with userHash. Keys and attributes are wrapped
 * or unwrapped through the shared aes helper, and file content goes through the CTR cipher from
 * createCipher, which can start at any block. Wherever an AES key is needed, encryptKey folds a
 * 32-byte node key, while a 16-byte key passes through unchanged. JCE errors are rethrown
 * unchecked through SneakyThrows instead of being declared.
 */
package com.android.cloud.providers.mega;

import android.util.Base64;

import com.android.util.Base64Utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * The crypto steps of MEGA's API. Keys are wrapped with AES-128 in ECB mode, attributes and
 * thumbnails are AES-CBC with a zero IV, file content is AES-CTR, and the session id comes
 * RSA-encrypted with the account's private key. Binary values travel as URL-safe Base64 without
 * padding.
 */
public final class MegaCrypto {
	private static final Charset ISO = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * One shared generator, used by randomBytes.
	 */
	private static final SecureRandom random = new SecureRandom();

	private MegaCrypto() {
	}

	/**
	 * AES-CTR over file content. The 32-byte node key gives both the folded AES key and the
	 * nonce (bytes 16-23), the counter (bytes 8-15) starting at block, the number of the 16-byte
	 * block that the content starts at.
	 */
	@SneakyThrows
	public static Cipher createCipher(byte[] nodeKey, int mode, long block) {
		byte[] iv = new byte[16];
		// IV bytes 0-7 are the nonce, copied from node key bytes 16-23.
		System.arraycopy(nodeKey, 16, iv, 0, 8);
		// Writes block big-endian into bytes 15 down to 8; for block 3, only iv[15] becomes 3.
		// Output starts at the beginning of that block, so a byte offset that is not a multiple of
		// 16 leaves some leading bytes to discard.
		for (int i = 15; i >= 8; i--, block >>>= 8) {
			iv[i] = (byte) block;
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		// nodeKey needs at least 24 bytes, or the copy above throws.
		cipher.init(mode, new SecretKeySpec(encryptKey(nodeKey), "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static String toBase64(byte[] data) {
		return Base64Utils.encode(data, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
	}

	public static byte[] fromBase64(String text) {
		return Base64Utils.decode(text);
	}

	/** Unwraps a key (or the private key) sent in Base64 with the AES key that wrapped it. */
	public static byte[] decryptKey(String data, byte[] key) {
		// ECB with no padding, so the decoded data must be a multiple of 16 bytes long.
		return aes("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, fromBase64(data));
	}

	/** Wraps a key with an AES key, the inverse of decryptKey before Base64. */
	public static byte[] aesEncrypt(byte[] data, byte[] key) {
		return aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, data);
	}

	/** AES-CBC with a zero IV over whole blocks, as for attributes and thumbnails. */
	public static byte[] decryptBlock(byte[] key, byte[] data, int mode) {
		return aes("AES/CBC/NoPadding", mode, key, data);
	}

	/**
	 * The session id: privk holds p, q, d and u as MPIs (a 16-bit bit count, then the bytes);
	 * csid is one MPI raised to d modulo p*q. The first 43 bytes of the result, in Base64, are the
	 * sid.
	 */
	public static String decryptSessionId(byte[] privk, byte[] csid) {
		// Only the first three MPIs (p, q and d) are read. u is not needed for a plain modPow.
		BigInteger[] parts = new BigInteger[3];
		int off = 0;
		for (int i = 0; i < parts.length; i++) {
			int len = mpiLength(privk, off);
			// For a 1024-bit value, len is 128 and off moves forward by 130: two header bytes plus
			// 128 magnitude bytes.
			parts[i] = new BigInteger(1, Arrays.copyOfRange(privk, off + 2, off + 2 + len));
			off += 2 + len;
		}
		// csid starts with its own two-byte bit count, which is read the same way.
		BigInteger c = new BigInteger(1, Arrays.copyOfRange(csid, 2, 2 + mpiLength(csid, 0)));
		byte[] m = c.modPow(parts[2], parts[0].multiply(parts[1])).toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set.
		if (m.length > 1 && m[0] == 0) {
			m = Arrays.copyOfRange(m, 1, m.length);
		}
		// If the result is shorter than 43 bytes, all of it is used.
		return toBase64(Arrays.copyOf(m, Math.min(43, m.length)));
	}

	private static int mpiLength(byte[] data, int off) {
		int bits = ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
		// Rounds bits up to whole bytes: 1 bit gives 1 byte, 1024 bits give 128 and 1025 bits give
		// 129.
		return (bits + 7) / 8;
	}

	/**
	 * The password key: a fixed start value encrypted 65536 times with each 16-byte slice of the
	 * password. Returned as ISO-8859-1 text of its 16 bytes.
	 */
	@SneakyThrows
	public static String passwordHash(String password) {
		byte[] pw = password.getBytes(UTF8);
		// An empty password still gets one slice, so the loops always run. A 20-byte password
		// gives two slices, and copyOfRange pads the second with zeros past the end of the array.
		int slices = Math.max(1, (pw.length + 15) / 16);
		Cipher[] ciphers = new Cipher[slices];
		for (int i = 0; i < slices; i++) {
			ciphers[i] = Cipher.getInstance("AES/ECB/NoPadding");
			ciphers[i].init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(pw, i * 16, i * 16 + 16), "AES"));
		}
		byte[] key = { (byte) 0xF9, (byte) 0xBE, 0x44, (byte) 0xFE, 0x4C, (byte) 0xE0, (byte) 0xBC, (byte) 0xB3,
				(byte) 0xEF, (byte) 0xB4, 0x3E, (byte) 0xFA, 0x22, 0x00, (byte) 0x90, 0x4F };
		// Each round passes the state through every slice cipher in order, so the cost grows with
		// the password's length.
		for (int r = 0; r < 0x10000; r++) {
			for (Cipher cipher : ciphers) {
				key = cipher.doFinal(key);
			}
		}
		// ISO-8859-1 maps each byte to one char, so getBytes(ISO) in userHash recovers the same 16
		// bytes.
		return new String(key, ISO);
	}

	/**
	 * The user hash sent at login: the e-mail folded into 16 bytes, encrypted 16384 times with the
	 * password key; words 0 and 2 of the result in Base64.
	 */
	@SneakyThrows
	public static String userHash(String email, String passwordKey) {
		byte[] e = email.getBytes(UTF8);
		byte[] h = new byte[16];
		for (int i = 0; i < e.length; i++) {
			// Bytes past the 16th wrap around and are XORed in: e-mail byte 16 lands on h[0].
			h[i % 16] ^= e[i];
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordKey.getBytes(ISO), "AES"));
		for (int r = 0; r < 0x4000; r++) {
			h = cipher.doFinal(h);
		}
		byte[] out = new byte[8];
		// Words 0 and 2 are bytes 0-3 and 8-11. Together they make 8 bytes, which encode to an
		// 11-character Base64 string without padding.
		System.arraycopy(h, 0, out, 0, 4);
		System.arraycopy(h, 8, out, 4, 4);
		return toBase64(out);
	}

	/**
	 * Folds a node key into its 16-byte AES key: a 32-byte file key is XORed half on half, a
	 * 16-byte folder key stays as it is.
	 */
	public static byte[] encryptKey(byte[] key) {
		byte[] out = new byte[16];
		// For a 32-byte key, out[i] is key[i] XOR key[i + 16].
		for (int i = 0; i < key.length; i++) {
			out[i % 16] ^= key[i];
		}
		return out;
	}

	/** Attributes text ("MEGA{...}") zero-padded to whole blocks, AES-CBC encrypted, in Base64. */
	public static String encryptAttributes(String attributes, byte[] key) {
		byte[] data = attributes.getBytes(UTF8);
		// Rounds up to a multiple of 16, because CBC without padding accepts only whole blocks. 20
		// bytes grow to 32, filled with zeros that MegaNode's trim removes after decryption.
		data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
		// decryptBlock in ENCRYPT_MODE runs the same zero-IV CBC in the forward direction.
		return toBase64(decryptBlock(key, data, Cipher.ENCRYPT_MODE));
	}

	public static byte[] randomBytes(int count) {
		byte[] data = new byte[count];
		random.nextBytes(data);
		return data;
	}

	/** A 32-bit little-endian value, as the file attribute replies carry their lengths. */
	public static int readInt(byte[] data, int off) {
		// Little-endian, so the bytes 01 00 00 00 read as 1.
		return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
	}

	@SneakyThrows
	private static byte[] aes(String transformation, int mode, byte[] key, byte[] data) {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		// Only CBC is given an IV, and it is all zeros. ECB and other modes are initialised with
		// the key alone.
		if (transformation.contains("/CBC/")) {
			cipher.init(mode, keySpec, new IvParameterSpec(new byte[16]));
		} else {
			cipher.init(mode, keySpec);
		}
		return cipher.doFinal(data);
	}
}
