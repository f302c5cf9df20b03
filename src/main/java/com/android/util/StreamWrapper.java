/*
 * Wraps a stream so that a bulk read loops until the requested length is filled or the source
 * ends. Every other call passes through FilterInputStream to the source.
 */
package com.android.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands a network or upload stream to a CipherInputStream: each read waits until the buffer is
 * full or the stream ends, so the cipher gets whole blocks, and closing closes the source.
 */
public class StreamWrapper extends FilterInputStream {

	public StreamWrapper(InputStream in) {
		super(in);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = in.read(buffer, offset + total, length - total);
			if (n < 0) {
				// Bytes already gathered are returned first, and -1 comes only when nothing was
				// read, so the end is reported on the next call. A zero length skips the loop and
				// returns 0.
				return total == 0 ? -1 : total;
			}
			total += n;
		}
		return total;
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}
}
