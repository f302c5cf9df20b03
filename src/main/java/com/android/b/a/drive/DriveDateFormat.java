/*
 * Holds one formatter for Drive timestamps that every caller shares. The static block fixes it to
 * UTC before any code can reach the field.
 */
package com.android.b.a.drive;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DriveDateFormat {
	/**
	 * RFC 3339 times as Drive sends them, in UTC with milliseconds, e.g.
	 * "2014-03-01T12:30:00.000Z". Shared; FileUtils.parseDate locks it while parsing.
	 */
	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	static {
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
