/*
 * Presents encryption or decryption as an InputStream. Each read() drains a buffer that AesCipher
 * fills from 16-byte blocks of the wrapped stream; decryption first consumes the header. When the
 * blocks run out, the buffer receives the cipher's final block, and reads end once it is drained.
 */
package crypt;

import com.android.util.IoUtils;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AesInputStream extends FilterInputStream
{
	private final AesCipher aes;
	private boolean encrypt;
	private boolean endReached;
	private final byte[] block = new byte[16];
	/**
	 * Valid byte count of the last decrypted block, taken from the trailer byte; 0 or end of
	 * stream means 16.
	 */
	protected int padLength;
	private byte[] buffer;
	private int bufferPos;
	private long totalLength;

	public AesInputStream(final InputStream in, final int mode, final long length, final boolean encrypt, final String pwd, final int version) throws IOException
	{
		super(in);
		this.aes = new AesCipher(pwd, version);
		this.totalLength = length;
		this.encrypt = encrypt;
	}

	@Override
	public int available()
	{
		return 0;
	}

	@Override
	public void close()
	{
		// The wrapped stream is closed first, then the cipher state is finished.
		IoUtils.closeQuietly((Closeable) this.in);
		this.aes.finish();
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int read() throws IOException
	{
		if (!this.endReached)
		{
			// The buffer is drained up to its full length, except for the last decrypted block,
			// which stops at padLength.
			if (this.buffer != null && bufferPos < (encrypt ? this.buffer.length : (aes.blocksLeft != 0 ? this.buffer.length : this.padLength)))
				return this.buffer[bufferPos++] & 0xFF;

			if (this.aes.firstBlock && !this.encrypt)
			{
				this.aes.firstBlock = false;
				this.aes.readHeader(this.in, this.totalLength);
			}

			bufferPos = 0;
			buffer = null;
			while (buffer == null)
			{
				if (this.encrypt || this.aes.blocksLeft > 0)
				{
					int bytesRead = this.in.read(this.block, 0, this.block.length);
					bytesRead = IoUtils.readChunk(this.in, this.block, bytesRead, this.block.length);
					if (bytesRead != -1)
					{
						// With `continue`, a non-null buffer ends the loop; the next pass would
						// not start.
						this.buffer = this.aes.processBlock(this.encrypt, this.block, 0, bytesRead);
						// after the last data block comes the count of valid bytes in it
						if (!this.encrypt && this.aes.blocksLeft == 0)
						{
							// After the last data block comes the one-byte count of valid bytes in
							// it.
							if ((this.padLength = this.in.read()) <= 0)
								this.padLength = 16;
						}
						continue;
					}
				}
				// Reached when encrypting input hits end of stream or when no decryption blocks
				// remain.
				this.buffer = this.aes.finalBlock(this.encrypt, this.in);
				this.endReached = true;
				break;
			}
			// Recursing serves the first byte of the new buffer through the normal path above.
			return read();
		}
		return (this.buffer == null || bufferPos == this.buffer.length) ? -1 : (this.buffer[bufferPos++] & 0xFF);
	}

	@Override
	public int read(final byte[] buff, int off, final int len) throws IOException
	{
		if (this.in == null)
			throw new NullPointerException("Underlying input stream is null");
		int count;
		for (count = 0; count < len; ++count)
		{
			final int b = this.read();
			if (b == -1)
			{
				if (count != 0)
					return count;
				return -1;
			}
			if (buff != null)
				buff[off + count] = (byte) b;
		}
		return count;
	}
}
