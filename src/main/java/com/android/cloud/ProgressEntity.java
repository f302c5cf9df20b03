/*
 * Wraps a request entity so that every write of its body goes through a ProgressOutputStream,
 * which reports progress to the listener and can abort the upload. The content length is read once
 * from the wrapped entity at construction. writingThread is filled in by the stream on its first
 * bulk write.
 */
package com.android.cloud;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressEntity extends org.apache.http.entity.HttpEntityWrapper {
	final long contentLength;
	final ProgressListener listener;
	Thread writingThread;
	
	public ProgressEntity(org.apache.http.HttpEntity wrapped, ProgressListener listener) {
		super(wrapped);
		this.contentLength = wrapped.getContentLength();
		this.listener = listener;
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		wrappedEntity.writeTo(new ProgressOutputStream(this, outstream));
	}
	

}
