/*
 * Provides a per-thread SimpleDateFormat built lazily. When parsing, yy places two-digit years
 * relative to the current time, and zzz prints the zone name.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * RFC 850 dates: "Sunday, 06-Nov-94 08:49:37 GMT".
 */
public class Rfc850DateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
