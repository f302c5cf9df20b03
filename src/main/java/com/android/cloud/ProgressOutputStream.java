/*
 * Passes request-body bytes through to the real output stream. After each write it reports to the
 * entity's listener and checks for interruption, throwing IOException to cancel the upload. Bulk
 * writes report only the size of that chunk, not a running total. Writes of 8192 and then 100
 * bytes produce onProgress(8192, total) and onProgress(100, total), so the listener must add them
 * up itself.
 */
package com.android.cloud;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
	final ProgressEntity entity;
	
	public ProgressOutputStream(ProgressEntity entity, OutputStream out) {
		super(out);
		this.entity = entity;
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		if (this.entity.listener != null) {
			try {
				this.entity.listener.onProgress(oneByte, this.entity.contentLength);
			} catch (InterruptedException interruption) {
				throw new IOException();
			}
		}
		// Single-byte writes check the current thread, not the recorded writingThread.
		if (Thread.currentThread().isInterrupted()) throw new IOException();

	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		if (this.entity.listener != null) {
			try {
				this.entity.listener.onProgress(length, this.entity.contentLength);
			} catch (InterruptedException interruption) {
				throw new IOException("interrupted");
			}
		}
		// The first bulk write records its thread. Later checks use that thread even if another
		// thread does the writing.
		if (this.entity.writingThread == null) this.entity.writingThread = Thread.currentThread();
		if (this.entity.writingThread.isInterrupted()) throw new IOException();
	}
	
}
