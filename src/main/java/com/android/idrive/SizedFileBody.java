package com.android.idrive;

import h.a.b.g.f_2;

import java.io.InputStream;

/**
 * Multipart file part that reports the caller's length instead of an unknown stream length.
 */
class SizedFileBody extends h.a.b.g.a.a.d_2
{
	final IDriveProvider provider;
	final long length;

	SizedFileBody(IDriveProvider provider, InputStream is, f_2 type, String fileName, long length)
	{
		super(is, type, fileName);
		this.provider = provider;
		this.length = length;
	}

	/**
	 * Returns the size given at construction, which must match the bytes the stream yields.
	 */
	@Override
	public long a()
	{
		return length;
	}
}
