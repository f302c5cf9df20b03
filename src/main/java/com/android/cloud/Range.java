/*
 * Pair of start and end values returned by TokenSource.getRange.
 */
package com.android.cloud;

public class Range
{
	public long		start;
	public long		end;

	public Range(long start, long end)
	{
		this.start = start;
		this.end = end;
	}
}
