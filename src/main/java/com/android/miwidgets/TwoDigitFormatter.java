/*
 * Formats an int zero-padded to at least two digits in the US locale, for example 7 as "07". It
 * reuses one builder, which is cleared before each call.
 */
package com.android.miwidgets;

import java.util.Formatter;
import java.util.Locale;

final class TwoDigitFormatter implements ValueFormatter
{
	final StringBuilder	mBuilder		= new StringBuilder();
	final Formatter		mFmt			= new Formatter(mBuilder, Locale.US);

	@Override
	public String format(int paramInt)
	{
		this.mBuilder.delete(0, this.mBuilder.length());
		this.mFmt.format("%02d", new Object[]
		{
			Integer.valueOf(paramInt)
		});
		return this.mFmt.toString();
	}
}
