package com.android.cloud;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressEntity extends h.a.b.g.g_2 {
	final long contentLength;
	final ProgressListener listener;
	Thread writingThread;
	
	public ProgressEntity(h.a.b.k_2 wrapped, ProgressListener listener) {
		super(wrapped);
		this.contentLength = wrapped.c();
		this.listener = listener;
	}
	
	@Override
	public void a(OutputStream outstream) throws IOException {
		a.a(new ProgressOutputStream(this, outstream));
	}
	

}
