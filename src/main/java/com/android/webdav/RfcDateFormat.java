/*
 * Provides a per-thread SimpleDateFormat built lazily. The US locale keeps day and month
 * abbreviations in English whatever the device locale.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * RFC 1123 dates, the HTTP form of getlastmodified: "Sun, 06 Nov 1994 08:49:37 GMT".
 */
public class RfcDateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
