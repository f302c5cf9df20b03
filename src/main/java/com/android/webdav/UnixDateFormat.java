/*
 * Provides a per-thread SimpleDateFormat built lazily. The US locale fixes the English names, and
 * the GMT zone makes zzz print GMT, as Date.toString does for that zone.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as Date.toString() and the Unix date command print them: "Sun Nov 06 08:49:37 GMT 1994".
 */
public class UnixDateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
