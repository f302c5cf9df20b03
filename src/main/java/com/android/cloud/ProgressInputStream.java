/*
 * Wraps an input stream, counting the bytes from bulk reads and reporting each one to a
 * ProgressListener. An attached HTTP request is aborted when the stream closes. It is also aborted
 * when a bulk read finds the constructing thread interrupted, and that read then returns -1.
 */
package com.android.cloud;

import java.io.IOException;
import java.io.InputStream;
import lombok.SneakyThrows;

public class ProgressInputStream extends InputStream
{
	private final InputStream	wrapped;
	public ProgressListener		listener;
	private final Thread		ownerThread;
	private long				bytesRead;
	private org.apache.http.client.methods.HttpRequestBase		handle;

	public ProgressInputStream(InputStream inputStream, ProgressListener progressListener)
	{
		wrapped = inputStream;
		listener = progressListener;
		// Interrupts are checked on this thread, not on whichever thread reads later.
		ownerThread = Thread.currentThread();
	}

	public void setHandle(org.apache.http.client.methods.HttpRequestBase httpHandle)
	{
		handle = httpHandle;
	}

	@Override
	public void close() throws IOException
	{
		super.close();

		if (handle != null)
			handle.abort();

		wrapped.close();
	}

	@Override
    public int read() throws IOException
	{
		// Single-byte reads are neither counted nor reported.
		return wrapped.read();
	}

	@Override
	@SneakyThrows
    public int read(byte[] buf, int offset, int length) throws IOException
	{
		int result = -1;
		
		int readNow = wrapped.read(buf, offset, length);
		
		// Once the owner thread is interrupted, the data just read is dropped and -1 returned; a
		// read of zero bytes also returns -1.
		if (ownerThread.isInterrupted())
		{
			if (handle != null)
				handle.abort();

			close();
		}
		else if (readNow > 0)
		{
			bytesRead += readNow;
			if (listener != null)
				try
				{
					listener.onProgress(readNow, bytesRead);
				}
				catch (Exception e)
				{
					// the listener may signal cancellation with an undeclared InterruptedException
					if (e instanceof InterruptedException)
						throw new IOException();

					throw e;
				}

			result = readNow;
		}
		
		return result;
	}

	@Override
    public long skip(long n) throws IOException
	{
		long remaining = n;
		while (remaining > 0)
		{
			long skippedNow = wrapped.skip(remaining);
			// When skip makes no progress, one byte is read instead, and skipping stops at the
			// end; for example, skip(10) with 3 bytes left returns 3.
			if (skippedNow == 0)
				if (this.read() >= 0)
					skippedNow = 1;
				else
					break;

			remaining -= skippedNow;
		}
		return n - remaining;
	}
}
