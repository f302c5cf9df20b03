/*
 * Stream-backed multipart file part that reports a caller-given length instead of an unknown one,
 * so the upload has a known size.
 */
package com.android.idrive;

import org.apache.http.entity.ContentType;

import java.io.InputStream;

class SizedFileBody extends org.apache.http.entity.mime.content.InputStreamBody
{
	final IDriveProvider provider;
	final long length;

	SizedFileBody(IDriveProvider provider, InputStream is, ContentType type, String fileName, long length)
	{
		super(is, type, fileName);
		this.provider = provider;
		this.length = length;
	}

	@Override
	public long getContentLength()
	{
		return length;
	}
}
