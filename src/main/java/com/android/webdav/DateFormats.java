/*
 * Holds the per-thread date parsers that DavFileEntry.parseDate tries in list order, where the
 * first one that parses wins.
 */
package com.android.webdav;

import java.util.Arrays;
import java.util.List;

public abstract class DateFormats {
	public static final List formats = Arrays.asList(new ThreadLocal[] { new RfcDateFormat(),
			new AscDateFormat(), new IsoDateFormat(), new CompactDateFormat(),
			new IsoMillisDateFormat(), new Rfc850DateFormat(), new UnixDateFormat() });
}
