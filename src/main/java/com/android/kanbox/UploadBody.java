/*
 * A multipart file part that streams the caller's input under its file name and reports the
 * constructor's length as its content length.
 */
package com.android.kanbox;

import java.io.InputStream;

class UploadBody extends org.apache.http.entity.mime.content.InputStreamBody {
	final long length;
	final KanboxFileSystem owner;

	UploadBody(KanboxFileSystem owner, InputStream in, String filename, long length) {
		super(in, filename);
		this.owner = owner;
		this.length = length;
	}

	@Override
	public long getContentLength() {
		return length;
	}

}
