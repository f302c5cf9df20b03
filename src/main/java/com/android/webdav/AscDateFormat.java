/*
 * Gives each thread its own SimpleDateFormat, built on the first get, because one instance cannot
 * be shared across threads. The d pattern prints day 6 unpadded.
 */
package com.android.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ANSI C asctime() dates: "Sun Nov 6 08:49:37 1994", read as GMT.
 */
public class AscDateFormat extends ThreadLocal {
	@Override
	protected Object initialValue() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
