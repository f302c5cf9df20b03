/*
 * Wraps streams in a password-based AES file format, one 16-byte block at a time. When encrypting,
 * the first block (or the final call, for empty input) emits a header. The header holds a marker,
 * a salt-derived header key, and a random data IV and key that are AES-CBC encrypted and
 * authenticated with HMAC-SHA256. When decrypting, readHeader recovers the data key and IV, and
 * processBlock then decrypts each block. Both directions keep a running HMAC over the ciphertext,
 * and finalBlock writes or checks it. The Cipher and Mac objects are shared state, re-initialized
 * with the data key once the header is done, so the call order must be header, blocks, then final
 * block.
 */
package crypt;

import com.android.util.IoUtils;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
	/**
	 * Stays true until the first block or the final block has been handled; encryption emits the
	 * header at that point, and the input stream uses it to call readHeader exactly once.
	 */
	protected boolean firstBlock = true;
	/**
	 * Number of 16-byte ciphertext blocks still expected while decrypting; readHeader derives it
	 * from the total length.
	 */
	protected int blocksLeft;
	/**
	 * Key derived from the password and the header IV (the salt); it encrypts and authenticates
	 * the data IV and data key inside the header.
	 */
	private SecretKeySpec headerKey;
	private IvParameterSpec headerIv;
	/**
	 * Random per file when encrypting, recovered from the header when decrypting; all data blocks
	 * use these.
	 */
	private SecretKeySpec dataKey;
	private IvParameterSpec dataIv;
	private byte[] passwordBytes;
	private Cipher cipher;
	private SecureRandom random;
	private MessageDigest digest;
	private Mac mac;
	/**
	 * Real length of the most recent block passed to processBlock; finalBlock keeps its low four
	 * bits as the trailer byte.
	 */
	private long counter;
	private int version;

	public AesCipher(final String pass, final int ver) throws IOException
	{
		try
		{
			version = ver;
			// These UTF-16LE password bytes are fed into every round of deriveKey.
			passwordBytes = pass.getBytes("UTF-16LE");
			random = SecureRandom.getInstance("SHA1PRNG");
			digest = MessageDigest.getInstance("SHA-256");
			// With NoPadding every input must be whole 16-byte blocks, so the last block's real
			// length travels in a trailer byte instead.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			mac = Mac.getInstance("HmacSHA256");
		}
		catch (final GeneralSecurityException ex)
		{
			throw new IOException("Not supported!!!");
		}
	}

	/**
	 * Returns the bytes the format adds around the data blocks: 5 marker bytes, 16 IV, 48
	 * encrypted, 32 MAC, then 1 length byte and a 32-byte MAC, giving 134. Version 2 adds the
	 * record plus a 2-byte zero terminator, matching buildHeader and readHeader.
	 */
	public static long headerLength(final int ver) throws IOException
	{
		long totalLength = 134;
		switch (ver)
		{
		case 1:
			break;
		case 2:
			// data.length already includes the record's own two length bytes; the extra 2 is the
			// zero-length terminator.
			final byte[] data = buildRecord("CREATED-BY", "MiXplorer v" + PackageUtils.getAppVersionName());
			totalLength += data.length + 2;
			break;
		default:
			throw new IOException("Unsupported version number");
		}
		return totalLength;
	}

	/**
	 * Throws unless the whole buffer is filled; a short first read is retried through
	 * IoUtils.readChunk.
	 */
	private void readFully(final InputStream in, final byte[] buff) throws IOException
	{
		int soFar = in.read(buff, 0, buff.length);
		if (soFar != buff.length)
			soFar = IoUtils.readChunk(in, buff, soFar, buff.length);
		if (soFar != buff.length)
			throw new IOException("Unexpected end of file");
	}

	/**
	 * Digests the input followed by `times` fresh random fills of the same array, then copies the
	 * first hash.length bytes of the SHA-256 result back, which is why more than 32 bytes is
	 * rejected.
	 */
	private void hashWithRandom(final byte[] hash, final int times)
	{
		if (hash.length > 32)
			throw new NullPointerException("Bigger than 32");
		digest.reset();
		digest.update(hash);
		for (int i = 0; i < times; ++i)
		{
			random.nextBytes(hash);
			digest.update(hash);
		}
		System.arraycopy(digest.digest(), 0, hash, 0, hash.length);
	}

	/**
	 * Creates fresh header and data keys, writes marker, optional extension, IV, encrypted data IV
	 * and key, and their MAC. It then leaves the cipher and MAC keyed for data, so following
	 * encryptBlock calls continue the data stream.
	 */
	private byte[] buildHeader(byte version) throws IOException
	{
		try
		{
			this.headerIv = new IvParameterSpec(newSalt());
			this.headerKey = new SecretKeySpec(deriveKey(this.headerIv.getIV(), this.passwordBytes), "AES");
			this.dataIv = new IvParameterSpec(newDataIv());
			this.dataKey = new SecretKeySpec(newDataKey(), "AES");

			// Marker layout: "AES", the version byte, then a reserved zero byte.
			byte[] header = ByteUtils.concat("AES".getBytes("UTF-8"), new byte[] { version, 0 } );

			// version 2 carries an extension block terminated by a zero length
			if (version == 2)
			{
				header = ByteUtils.concat(header, buildRecord("CREATED-BY", "MiXplorer v" + PackageUtils.getAppVersionName())) ;
				header = ByteUtils.concat(header, new byte[] { 0, 0 } );
			}

			header = ByteUtils.concat(header, this.headerIv.getIV());

			// 16 bytes of data IV plus 32 of data key, both whole blocks as NoPadding requires.
			final byte[] ciphered = new byte[48];
			this.cipher.init(1, this.headerKey, this.headerIv);
			this.cipher.update(this.dataIv.getIV(), 0, 16, ciphered);
			this.cipher.doFinal(this.dataKey.getEncoded(), 0, 32, ciphered, 16);
			final byte[] payload = ByteUtils.concat(header, ciphered);

			// The MAC covers only the 48 encrypted bytes, keyed with the header key; readHeader
			// recomputes it to detect a wrong password.
			final SecretKeySpec hmacKey = new SecretKeySpec(this.headerKey.getEncoded(), "HmacSHA256");
			this.mac.init(hmacKey);
			final byte[] macBytes = this.mac.doFinal(ciphered);

			final byte[] result = ByteUtils.concat(payload, macBytes);

			// Must come after the header MAC: it switches both engines to the data key for the
			// blocks that follow.
			this.cipher.init(1, this.dataKey, this.dataIv);
			this.mac.init(new SecretKeySpec(this.dataKey.getEncoded(), "HmacSHA256"));

			return result;
		}
		catch (final InvalidKeyException ex)
		{
			throw new IOException("Not supported!!!");
		}
		catch (final IOException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * The big-endian 16-bit length counts the identifier, the zero separator and the content, but
	 * not the two length bytes themselves.
	 */
	private static byte[] buildRecord(final String identifier, final String content) throws UnsupportedEncodingException
	{
		final byte[] identBytes = identifier.getBytes("UTF-8");
		final byte[] contentBytes = content.getBytes("UTF-8");
		final int recordLength = identBytes.length + 1 + contentBytes.length;

		byte[] data = new byte[] { (byte) ((recordLength >> 8) & 0xFF), (byte) (recordLength & 0xFF) };
		data = ByteUtils.concat(data, identBytes);
		data = ByteUtils.concat(data, new byte[]{0} );
		return ByteUtils.concat(data, contentBytes);
	}

	/**
	 * Encrypts the first 16 bytes in place and adds the ciphertext to the MAC; the caller's array
	 * is overwritten and returned.
	 */
	private byte[] encryptBlock(final byte[] plain) throws IOException
	{
		try
		{
			this.cipher.update(plain, 0, 16, plain);
			this.mac.update(plain);
			return plain;
		}
		catch (final Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * Runs 8192 SHA-256 rounds over (previous hash, password), starting from initialData
	 * zero-padded to 32 bytes, so initialData must not exceed 32 bytes; the result is a 32-byte
	 * AES-256 key.
	 */
	private byte[] deriveKey(final byte[] initialData, final byte[] password)
	{
		byte[] hashCode = new byte[32];
		System.arraycopy(initialData, 0, hashCode, 0, initialData.length);
		for (int i = 0; i < (1024 << 3); ++i)
		{
			this.digest.reset();
			this.digest.update(hashCode);
			this.digest.update(password);
			hashCode = this.digest.digest();
		}
		return hashCode;
	}

	/**
	 * Places the current time's eight low bytes, little-endian, in front of 8 random bytes, then
	 * stirs the result with 256 random rounds.
	 */
	private byte[] newSalt()
	{
		final byte[] hashCode = new byte[16];
		final long now = System.currentTimeMillis();
		final byte[] rndBytes = this.randomBytes(8);
		for (int i = 0; i < 8; ++i)
			hashCode[i] = (byte) (now >> i * 8);
		System.arraycopy(rndBytes, 0, hashCode, 8, rndBytes.length);
		this.hashWithRandom(hashCode, 256);
		return hashCode;
	}

	private byte[] randomBytes(final int count)
	{
		final byte[] bytes = new byte[count];
		this.random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * 16 random bytes stirred with 256 random rounds become the data IV.
	 */
	private byte[] newDataIv()
	{
		final byte[] hashCode = randomBytes(16);
		this.hashWithRandom(hashCode, 256);
		return hashCode;
	}

	/**
	 * 32 random bytes stirred with 32 rounds become the data key.
	 */
	private byte[] newDataKey()
	{
		final byte[] hashCode = randomBytes(32);
		this.hashWithRandom(hashCode, 32);
		return hashCode;
	}

	/**
	 * Closes out both engines and swallows any error, so close() cannot fail here.
	 */
	protected void finish()
	{
		try
		{
			if (this.cipher != null)
				this.cipher.doFinal();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (this.mac != null)
				this.mac.doFinal();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads and checks the header, recovers the data key and IV, computes blocksLeft, and leaves
	 * both engines keyed for data decryption.
	 */
	protected void readHeader(final InputStream in, final long totalLength) throws IOException
	{
		try
		{
			final byte[] fileVersionBytes = new byte[5];
			readFully(in, fileVersionBytes);
			final String fileVersionStr = new String(fileVersionBytes, "UTF-8");

			if (!fileVersionStr.startsWith("AES"))
				throw new IOException(StringResources.getPlainString(R.string.failed));

			// Byte 3 is the version; byte 4, the reserved byte, is not checked.
			final byte fileVersion = fileVersionBytes[3];
			if (fileVersion < 1 || fileVersion > 2)
				throw new IOException("Unsupported version number: " + fileVersion);

			// 0x86 is 134, the same fixed overhead as headerLength for version 1.
			long dataOffset = 0x86;
			if (fileVersion == 2)
			{
				final byte[] lengthBytes = new byte[2];
				while (true)
				{
					readFully(in, lengthBytes);
					// Example: a record length of 30 skips 30 bytes and adds 32; the terminator 0
					// adds 2 and ends the loop.
					final int extensionLength = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF);
					if (in.skip(extensionLength) != extensionLength)
						throw new IOException("Unexpected end of extension");
					dataOffset += extensionLength + 2;
					if (extensionLength == 0)
						break;
				}
			}

			final byte[] metaInfo = new byte[96];
			readFully(in, metaInfo);

			// The 96 bytes are 16 IV, 48 encrypted bytes and a 32-byte MAC.
			this.headerIv = new IvParameterSpec(ByteUtils.copyRange(metaInfo, 0, 16));
			this.headerKey = new SecretKeySpec(deriveKey(this.headerIv.getIV(), this.passwordBytes), "AES");
			this.cipher.init(2, this.headerKey, this.headerIv);

			final byte[] decodedContent = ByteUtils.copyRange(metaInfo, 16, 64);
			final byte[] headerValue = this.cipher.doFinal(decodedContent);
			this.dataIv = new IvParameterSpec(headerValue, 0, 16);
			this.dataKey = new SecretKeySpec(headerValue, 16, 32, "AES");

			this.mac.init(new SecretKeySpec(this.headerKey.getEncoded(), "HmacSHA256"));

			// A mismatch, typically from a wrong password, reports the generic failure.
			if (!Arrays.equals(this.mac.doFinal(decodedContent), ByteUtils.copyRange(metaInfo, 64, 96)))
				throw new IOException(StringResources.getPlainString(R.string.failed));

			// What remains is ciphertext. Example: version 1 with totalLength 166 leaves 32 bytes,
			// which is 2 blocks.
			final long bytesFromEnd = totalLength - dataOffset;
			if (bytesFromEnd % 16 != 0)
				throw new IOException("Input file is corrupt");

			// With no data blocks the stream never reaches its own trailer-byte read, so that
			// length byte is consumed here.
			if (bytesFromEnd == 0)
				in.read();

			this.blocksLeft = (int) (bytesFromEnd / 16);
			if (this.blocksLeft < 0)
				throw new IOException("Total block < 0");

			this.cipher.init(2, this.dataKey, this.dataIv);
			this.mac.init(new SecretKeySpec(this.dataKey.getEncoded(), "HmacSHA256"));

		}
		catch (final InvalidKeyException ex)
		{
			throw new IOException("Not supported!!!");
		}
		catch (final IOException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * When encrypting, appends the trailer: the header if nothing was written yet, the length
	 * byte, and the data MAC. When decrypting, it closes the cipher and compares the MAC with the
	 * 32 bytes read from the stream.
	 */
	protected byte[] finalBlock(final boolean encrypting, final InputStream baseIn) throws IOException
	{
		try
		{
			byte[] finalData;
			final byte[] computedMac;
			if (encrypting)
			{
				// An empty input had no block to put the header in front of, so it goes here.
				finalData = this.firstBlock ? buildHeader((byte) this.version) : new byte[0];
				this.firstBlock = false;
				// Example: a 5-byte last block gives 5; a full 16-byte block gives 0, which the
				// reader maps back to 16.
				this.counter &= 0xF;
				finalData = ByteUtils.concat(finalData, new byte[] { (byte) (this.counter) } );
				finalData = ByteUtils.concat(finalData, this.mac.doFinal());
			}
			else
			{
				finalData = this.cipher.doFinal();
				computedMac = this.mac.doFinal();
				final byte[] fileMac = new byte[32];
				this.readFully(baseIn, fileMac);
				if (!Arrays.equals(computedMac, fileMac))
					throw new IOException(StringResources.getPlainString(R.string.failed));
			}
			return finalData;
		}
		catch (final IOException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * Encryption returns the header plus the ciphertext for the first block and ciphertext alone
	 * afterwards; decryption requires a full 16-byte block, MACs the ciphertext and counts
	 * blocksLeft down.
	 */
	protected byte[] processBlock(final boolean encrypting, final byte[] buff, final int dataLength, final long realLen) throws IOException
	{
		try
		{
			byte[] result;
			if (encrypting)
			{
				this.counter = realLen;
				if (this.firstBlock)
				{
					this.firstBlock = false;
					// refuse to encrypt data that already starts with the AES marker
					if (new String(buff, "UTF-8").startsWith("AES"))
						throw new IOException(StringResources.getPlainString(R.string.encrypted));

					result = buildHeader((byte) this.version);
					result = ByteUtils.concat(result, this.encryptBlock(buff));
				}
				else
				{
					result = this.encryptBlock(buff);
				}
			}
			else
			{
				if (realLen != 16)
					throw new IOException("Unexpected end of the file contents");
				result = new byte[16];
				this.cipher.update(buff, 0, 16, result);
				this.mac.update(buff, 0, 16);
				--this.blocksLeft;
			}
			return result;
		}
		catch (final IOException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			throw new IOException(e.toString());
		}
	}
}
