/*
 * Wraps an input stream so that closing it also tells a listener, which ObexClient uses to end the
 * OBEX get operation behind a file read. Reads, skips, mark and reset go straight to the wrapped
 * stream, and only close adds work.
 */
package com.android.obex.bluetooth;

import java.io.IOException;
import java.io.InputStream;

public class CloseNotifyInputStream extends InputStream {
	
	private InputStream stream;
	private InputCloseListener closeListener;

	public CloseNotifyInputStream(InputStream stream, InputCloseListener closeListener) {
		this.stream = stream;
		this.closeListener = closeListener;
	}

	@Override
	public int available() throws IOException {
		return stream.available();
	}

	/**
	 * The listener runs in finally, so it fires even when the inner close throws, and it fires
	 * again on each repeated close while the inner stream is closed only once. After close the
	 * field is null, so forwarded calls throw NullPointerException.
	 */
	@Override
	public void close() throws IOException {
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} finally {
			if (closeListener != null) {
				closeListener.release();
			}
		}
	}

	@Override
	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		return stream.read(b, offset, length);
	}

	@Override
	public synchronized void reset() throws IOException {
		stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return stream.skip(byteCount);
	}
}
