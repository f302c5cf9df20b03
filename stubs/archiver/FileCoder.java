// Stand-in for the unserved EncFS volume library: EncFS file contents as streams. With unique IVs
// a file starts with an 8-byte stream-coded IV; each block of blockSize bytes is coded with
// (block number ^ file IV): full blocks in CBC, a short last block in stream coding. All-zero
// blocks are holes when the volume allows them.
package archiver;

import archiver.codec.CompressionMethod;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

class FileCoder {
	final VolumeKey key;
	final int blockSize;
	final int headerSize;
	final boolean allowHoles;

	FileCoder(VolumeKey key, CompressionMethod config) {
		this.key = key;
		blockSize = config.blockSize;
		headerSize = config.uniqueIV ? 8 : 0;
		allowHoles = config.allowHoles;
	}

	long plainSize(long codedSize) {
		return Math.max(0, codedSize - headerSize);
	}

	long codedSize(long plainSize) {
		return plainSize < 0 ? plainSize : plainSize + headerSize;
	}

	private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(buf, n, len - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	private static long toLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	/** A coded or plain stream read a block at a time: fill() puts the next block in buf. */
	private abstract static class BlockInput extends InputStream {
		final InputStream in;
		byte[] buf;
		int pos;
		int len;

		BlockInput(InputStream in, byte[] buf, int len) {
			this.in = in;
			this.buf = buf;
			this.len = len;
		}

		/** False at the end of in. */
		abstract boolean fill() throws IOException;

		@Override
		public int read() throws IOException {
			return fill() ? buf[pos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int n) throws IOException {
			if (n == 0) {
				return 0;
			}
			if (!fill()) {
				return -1;
			}
			int c = Math.min(n, len - pos);
			System.arraycopy(buf, pos, b, off, c);
			pos += c;
			return c;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	/** Plain contents of the coded stream in, from plain offset skip on. */
	InputStream decode(final InputStream in, long skip) throws IOException {
		long fileIv = 0;
		if (headerSize > 0) {
			byte[] header = new byte[headerSize];
			if (readFully(in, header, headerSize) == headerSize) {
				key.streamDecode(header, 0, headerSize, 0);
				fileIv = toLong(header);
			}
		}
		final long iv = fileIv;
		final long firstBlock = skip / blockSize;
		for (long left = firstBlock * blockSize; left > 0; ) {
			long s = in.skip(left);
			if (s <= 0) {
				if (in.read() < 0) {
					break;
				}
				s = 1;
			}
			left -= s;
		}
		InputStream out = new BlockInput(in, new byte[blockSize], 0) {
			private long block = firstBlock;

			@Override
			boolean fill() throws IOException {
				if (pos < len) {
					return true;
				}
				len = readFully(in, buf, blockSize);
				pos = 0;
				if (len <= 0) {
					return false;
				}
				if (!(allowHoles && zero(buf, len))) {
					if (len == blockSize) {
						key.blockDecode(buf, 0, len, block ^ iv);
					} else {
						key.streamDecode(buf, 0, len, block ^ iv);
					}
				}
				block++;
				return true;
			}
		};
		for (long left = skip - firstBlock * blockSize; left > 0; left--) {
			if (out.read() < 0) {
				break;
			}
		}
		return out;
	}

	private static boolean zero(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			if (b[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** The coded form of the plain stream in, header first. */
	InputStream encode(final InputStream in) {
		byte[] header = new byte[headerSize];
		long fileIv = 0;
		if (headerSize > 0) {
			SecureRandom random = new SecureRandom();
			do {
				random.nextBytes(header);
				fileIv = toLong(header);
			} while (fileIv == 0);
			key.streamEncode(header, 0, headerSize, 0);
		}
		final long iv = fileIv;
		final byte[] first = header;
		return new BlockInput(in, first, first.length) {
			private long block;

			@Override
			boolean fill() throws IOException {
				if (pos < len) {
					return true;
				}
				if (buf == first) {
					buf = new byte[blockSize];
				}
				len = readFully(in, buf, blockSize);
				pos = 0;
				if (len <= 0) {
					return false;
				}
				if (len == blockSize) {
					key.blockEncode(buf, 0, len, block ^ iv);
				} else {
					key.streamEncode(buf, 0, len, block ^ iv);
				}
				block++;
				return true;
			}
		};
	}
}
