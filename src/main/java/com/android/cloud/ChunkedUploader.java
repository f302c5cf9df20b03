/*
 * Uploads a stream in parts of at most 1 MiB, using an UploadCallbacks to build and run each
 * part's request. Each pass reads into one reused buffer and passes it with the offset the server
 * last confirmed. Any bytes the server did not accept stay at the front of the buffer for the next
 * part. The etag from each part goes into the next request and finally into getEntry, whose result
 * upload returns. A total length of -1 means unknown, and the upload then ends at the stream's
 * end. Failed parts are retried after a pause, and one retry count is shared by the whole upload.
 */
package com.android.cloud;

import com.android.mixplorer.R;
import com.android.mixplorer.FileInfoBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedUploader
{
	/**
	 * Bytes at the front of buffer still to be sent; 0 means the next pass reads fresh data.
	 */
	private int						chunkLength;
	/**
	 * Stays -1 for an unknown length until the stream ends, when it becomes bytesDone and so
	 * completes the upload.
	 */
	private long					totalLength;
	/**
	 * Offset the server last confirmed, taken from PartResult.size rather than counted locally.
	 */
	private long					bytesDone;
	private InputStream				source;
	private byte[]					buffer;
	/**
	 * Request in flight, set and checked under the lock on this together with cancelled.
	 */
	private org.apache.http.client.methods.HttpRequestBase			pending;
	private String					etag;
	private boolean					cancelled;

	public ChunkedUploader(InputStream inputStream, long length)
	{
		bytesDone = 0;
		chunkLength = 0;
		pending = null;
		source = inputStream;
		totalLength = length;
		buffer = new byte[1 * 1024 * 1024];
	}

	private boolean isComplete()
	{
		return bytesDone == totalLength;
	}

	private void cancel()
	{
		synchronized (this)
		{
			if (pending != null)
				pending.abort();

			cancelled = true;
		}
	}

	public FileInfoBase upload(ProgressListener listener, UploadCallbacks callbacks)
	{
		try
		{
			int attempts = 0;

			uploading:
			while (!isComplete())
				try
				{
					boolean infinite = totalLength == -1;

					while (true)
					{
						if (listener != null)
							listener.onProgress(-chunkLength, totalLength);

						if (chunkLength == 0)
						{
							// With a known length a read never passes it: 300 bytes left gives a
							// 300-byte read even into the 1 MiB buffer.
							int chunk = infinite ? buffer.length : (int) Math.min(buffer.length,
									(totalLength - bytesDone));

							chunkLength = source.read(buffer, 0, chunk);
							if (chunkLength == -1)
							{
								if (infinite)
								{
									totalLength = bytesDone;
									chunkLength = 0;
									continue uploading;
								}
								else
								{
									// Setting cancelled makes the retry handler rethrow this error
									// instead of retrying.
									cancel();
									throw new IllegalStateException("InputStream ended after "
											+ bytesDone + " bytes, expecting " + totalLength
											+ " bytes.");
								}
							}
						}

						try
						{
							try
							{
								long start = bytesDone;

								synchronized (this)
								{
									if (cancelled)
										throw new IOException();

									pending = callbacks.newUploadSession(new ByteArrayInputStream(buffer),
											chunkLength, listener, bytesDone, etag);
								}

								try
								{
									PartResult pr = callbacks.prepareRequest(pending);

									etag = pr.etag;
									bytesDone = pr.size;
								}
								catch (Exception e)
								{
									// an aborted request means the upload was cancelled
									if (pending.isAborted())
										throw new InterruptedException();

									throw e;
								}

								// Example: a 1048576-byte chunk of which the server confirms
								// 600000 leaves 448576 bytes moved to the front and sent next;
								// confirming all of it, or reporting a lower offset, clears the
								// chunk.
								int accepted = (int) (bytesDone - start);
								if (0 <= accepted && accepted < chunkLength)
								{
									System.arraycopy(buffer, accepted, buffer, 0, chunkLength - accepted);
									chunkLength -= accepted;
								}
								else
									chunkLength = 0;
							}
							catch (Exception e)
							{
								// Only an error whose text mentions offset while bytesDone is
								// negative is absorbed, restarting the count from zero; every
								// other error goes on to the retry handler.
								if (!e.toString().contains("offset") || 0 <= bytesDone)
									throw e;

								// we have to retry
								chunkLength = 0;
								bytesDone = 0;
							}
						}
						finally
						{
							// a known length that has been reached ends this pass, discarding any error
							if (!infinite && bytesDone >= totalLength)
							{
								if (bytesDone != totalLength)
									throw new Exception();

								continue uploading;
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// Skips the retry handler, so an aborted request ends the upload at once.
					throw e;
				}
				catch (Exception e)
				{
					// Up to 31 retries one second apart, with a connection hint every third; after
					// that the error is rethrown.
					if (cancelled)
						throw e;

					if (attempts <= 30)
					{
						attempts++;

						if (attempts % 3 == 0)
							com.android.mixplorer.options.FileUtils.showToast(R.string.check_connection);

						com.android.mixplorer.options.FileUtils.sleep(1000L);
						continue;
					}

					throw e;
				}

			return callbacks.getEntry(etag);
		}
		catch (Throwable t)
		{
			// sneakyThrow lets checked exceptions such as InterruptedException leave upload, which
			// declares none.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
