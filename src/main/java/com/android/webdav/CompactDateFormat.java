/*
 * Gives each thread its own lazily built SimpleDateFormat, since the class keeps mutable parse
 * state. Z writes the offset as +0000 because the zone is GMT.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates with a compact numeric zone: "1994-11-06T08:49:37+0000".
 */
public class CompactDateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
