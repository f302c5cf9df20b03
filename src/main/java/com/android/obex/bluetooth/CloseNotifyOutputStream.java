/*
 * Output side of the same wrapper: writes and flushes go to the wrapped stream, and close ends it
 * and then calls the listener, which ObexClient uses to end the OBEX put operation.
 */
package com.android.obex.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class CloseNotifyOutputStream extends OutputStream {
	
	private OutputStream stream;
	private OutputCloseListener closeListener;

	public CloseNotifyOutputStream(OutputStream stream, OutputCloseListener closeListener) {
		this.stream = stream;
		this.closeListener = closeListener;
	}

	/**
	 * The listener is called in finally, even if the inner close throws, and again on every
	 * further close.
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
	public void flush() throws IOException {
		stream.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		stream.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		stream.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		stream.write(buffer, offset, count);
	}
}
