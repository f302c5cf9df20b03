/*
 * Holds one SimpleDateFormat per thread, created on first use. SSS prints three millisecond
 * digits, and the literal Z relies on the GMT zone set below.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 UTC dates with milliseconds: "1994-11-06T08:49:37.000Z".
 */
public class IsoMillisDateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
