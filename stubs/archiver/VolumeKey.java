// Stand-in for the unserved EncFS volume library: the EncFS coding under one key (AES key plus IV
// base), on javax.crypto: HMAC-SHA1 checksums folded to 64/32/16 bits, stream coding (CFB, two
// passes with byte shuffling), block coding (CBC), file names (block or stream coding, custom
// base64) and the volume key's checksummed encoding.
package archiver;

import archiver.codec.CompressionMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class VolumeKey {
	static final int IV_LEN = 16;
	private static final String B64 = ",-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	final byte[] data;
	private final SecretKeySpec key;
	private final byte[] ivBase;
	private final Mac mac;
	private final boolean blockNames;

	/** data holds the AES key followed by 16 bytes of IV base. */
	VolumeKey(byte[] data, CompressionMethod config) {
		int keyLen = config.keySize / 8;
		this.data = data;
		key = new SecretKeySpec(data, 0, keyLen, "AES");
		ivBase = Arrays.copyOfRange(data, keyLen, keyLen + IV_LEN);
		blockNames = "nameio/block".equals(config.nameName);
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(data, 0, keyLen, "HmacSHA1"));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** HMAC of data (and the chained IV, little-endian, when given) folded to 64 bits; updates chain. */
	synchronized long mac64(byte[] buf, int off, int len, long[] chain) {
		mac.update(buf, off, len);
		if (chain != null) {
			mac.update(le64(chain[0]));
		}
		byte[] md = mac.doFinal();
		byte[] h = new byte[8];
		for (int i = 0; i < md.length - 1; i++) {
			h[i % 8] ^= md[i];
		}
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (h[i] & 0xff);
		}
		if (chain != null) {
			chain[0] = value;
		}
		return value;
	}

	int mac32(byte[] buf, int off, int len, long[] chain) {
		long m = mac64(buf, off, len, chain);
		return (int) ((m >>> 32) ^ m);
	}

	int mac16(byte[] buf, int off, int len, long[] chain) {
		int m = mac32(buf, off, len, chain);
		return ((m >>> 16) ^ m) & 0xffff;
	}

	private synchronized byte[] ivFor(long seed) {
		mac.update(ivBase);
		mac.update(le64(seed));
		return Arrays.copyOf(mac.doFinal(), IV_LEN);
	}

	private static byte[] le64(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	private void crypt(String transformation, int mode, byte[] buf, int off, int len, long seed) {
		try {
			Cipher c = Cipher.getInstance(transformation);
			c.init(mode, key, new IvParameterSpec(ivFor(seed)));
			c.doFinal(buf, off, len, buf, off);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	void streamEncode(byte[] buf, int off, int len, long iv) {
		shuffle(buf, off, len);
		crypt("AES/CFB/NoPadding", Cipher.ENCRYPT_MODE, buf, off, len, iv);
		flip(buf, off, len);
		shuffle(buf, off, len);
		crypt("AES/CFB/NoPadding", Cipher.ENCRYPT_MODE, buf, off, len, iv + 1);
	}

	void streamDecode(byte[] buf, int off, int len, long iv) {
		crypt("AES/CFB/NoPadding", Cipher.DECRYPT_MODE, buf, off, len, iv + 1);
		unshuffle(buf, off, len);
		flip(buf, off, len);
		crypt("AES/CFB/NoPadding", Cipher.DECRYPT_MODE, buf, off, len, iv);
		unshuffle(buf, off, len);
	}

	/** len must be a multiple of 16. */
	void blockEncode(byte[] buf, int off, int len, long iv) {
		crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, buf, off, len, iv);
	}

	void blockDecode(byte[] buf, int off, int len, long iv) {
		crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, buf, off, len, iv);
	}

	private static void shuffle(byte[] buf, int off, int len) {
		for (int i = 0; i < len - 1; i++) {
			buf[off + i + 1] ^= buf[off + i];
		}
	}

	private static void unshuffle(byte[] buf, int off, int len) {
		for (int i = len - 1; i > 0; i--) {
			buf[off + i] ^= buf[off + i - 1];
		}
	}

	/** Reverses the bytes of each 64-byte run. */
	private static void flip(byte[] buf, int off, int len) {
		for (int start = 0; start < len; start += 64) {
			int n = Math.min(64, len - start);
			for (int i = 0, j = n - 1; i < j; i++, j--) {
				byte t = buf[off + start + i];
				buf[off + start + i] = buf[off + start + j];
				buf[off + start + j] = t;
			}
		}
	}

	/** Encodes one path component; chain (may be null) carries the IV from the parent names. */
	String encodeName(String name, long[] chain) {
		byte[] plain = name.getBytes(StandardCharsets.UTF_8);
		long chainIv = chain != null ? chain[0] : 0;
		byte[] buf;
		int macValue;
		if (blockNames) {
			int padding = 16 - plain.length % 16;
			buf = new byte[2 + plain.length + padding];
			System.arraycopy(plain, 0, buf, 2, plain.length);
			Arrays.fill(buf, 2 + plain.length, buf.length, (byte) padding);
			macValue = mac16(buf, 2, buf.length - 2, chain);
			blockEncode(buf, 2, buf.length - 2, macValue ^ chainIv);
		} else {
			buf = new byte[2 + plain.length];
			System.arraycopy(plain, 0, buf, 2, plain.length);
			macValue = mac16(buf, 2, plain.length, chain);
			streamEncode(buf, 2, plain.length, macValue ^ chainIv);
		}
		buf[0] = (byte) (macValue >> 8);
		buf[1] = (byte) macValue;
		return toBase64(buf);
	}

	/** Decodes one path component, checking its checksum; advances chain like encodeName. */
	String decodeName(String encoded, long[] chain) throws IOException {
		byte[] buf = fromBase64(encoded);
		if (buf == null || buf.length < 3 || (blockNames && (buf.length - 2) % 16 != 0)) {
			throw new IOException("Not an encoded name: " + encoded);
		}
		int macValue = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
		long chainIv = chain != null ? chain[0] : 0;
		int len = buf.length - 2;
		int check;
		if (blockNames) {
			blockDecode(buf, 2, len, macValue ^ chainIv);
			int padding = buf[buf.length - 1] & 0xff;
			if (padding == 0 || padding > 16 || padding > len) {
				throw new IOException("Bad name padding: " + encoded);
			}
			check = mac16(buf, 2, len, chain);
			len -= padding;
		} else {
			streamDecode(buf, 2, len, macValue ^ chainIv);
			check = mac16(buf, 2, len, chain);
		}
		if (check != macValue) {
			throw new IOException("Name checksum mismatch: " + encoded);
		}
		return new String(buf, 2, len, StandardCharsets.UTF_8);
	}

	/** 8-bit bytes to 6-bit digits, low bits first. */
	private static String toBase64(byte[] in) {
		StringBuilder sb = new StringBuilder();
		int work = 0;
		int bits = 0;
		for (byte b : in) {
			work |= (b & 0xff) << bits;
			bits += 8;
			while (bits >= 6) {
				sb.append(B64.charAt(work & 63));
				work >>>= 6;
				bits -= 6;
			}
		}
		if (bits > 0) {
			sb.append(B64.charAt(work & 63));
		}
		return sb.toString();
	}

	private static byte[] fromBase64(String s) {
		byte[] out = new byte[s.length() * 6 / 8];
		int work = 0;
		int bits = 0;
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			int d = B64.indexOf(s.charAt(i));
			if (d < 0) {
				return null;
			}
			work |= d << bits;
			bits += 6;
			if (bits >= 8) {
				if (n < out.length) {
					out[n++] = (byte) work;
				}
				work >>>= 8;
				bits -= 8;
			}
		}
		return out;
	}

	/** The volume key data encoded under this (user) key: a 4-byte checksum, then the stream-coded data. */
	byte[] encodeVolumeKey(byte[] volumeKeyData) {
		byte[] out = new byte[4 + volumeKeyData.length];
		System.arraycopy(volumeKeyData, 0, out, 4, volumeKeyData.length);
		int checksum = mac32(out, 4, volumeKeyData.length, null);
		streamEncode(out, 4, volumeKeyData.length, checksum & 0xffffffffL);
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (checksum >>> (24 - 8 * i));
		}
		return out;
	}

	/** Reverses encodeVolumeKey; a wrong password shows as a checksum mismatch. */
	byte[] decodeVolumeKey(byte[] encoded) throws IOException {
		int checksum = 0;
		for (int i = 0; i < 4; i++) {
			checksum = (checksum << 8) | (encoded[i] & 0xff);
		}
		byte[] keyData = Arrays.copyOfRange(encoded, 4, encoded.length);
		streamDecode(keyData, 0, keyData.length, checksum & 0xffffffffL);
		if (mac32(keyData, 0, keyData.length, null) != checksum) {
			throw new IOException("Wrong password");
		}
		return keyData;
	}
}
