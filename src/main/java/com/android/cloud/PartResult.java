/*
 * Holds the etag and the confirmed total size that an uploaded part returns.
 */
package com.android.cloud;

public class PartResult
{
	public String	etag;
	public long		size;

	public PartResult(String etag, long size)
	{
		this.etag = etag;
		this.size = size;
	}
}
