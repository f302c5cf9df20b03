/*
 * Encrypts and decrypts short strings with AES-CBC and PKCS5 padding, deriving the key from the
 * key text through keyOf on every call. encrypt puts its fresh random IV in front of the
 * ciphertext and Base64-encodes both together. decrypt splits the decoded bytes back apart at
 * offset 16. A string from encrypt can be read back only by decrypt with the same key text.
 */
package com.android.cloud.providers.mega;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts such as stored passwords with AES under a key text: the AES key is the
 * first 16 bytes of the SHA-256 of the key text, and the result is Base64 of a random IV followed
 * by the CBC ciphertext.
 */
public final class Crypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private Crypto() {
	}

	private static SecretKeySpec keyOf(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		byte[] aes = new byte[16];
		// Keeps the first 16 of the 32 digest bytes, which makes an AES-128 key.
		System.arraycopy(digest, 0, aes, 0, aes.length);
		return new SecretKeySpec(aes, "AES");
	}

	public static String encrypt(String text, String key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted, String key, String charset) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Input shorter than 16 bytes cannot hold the IV and throws. A wrong key text usually
		// fails the padding check in doFinal. encrypt always encodes UTF-8, so decrypting with
		// another charset can change non-ASCII text.
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), charset);
	}
}
