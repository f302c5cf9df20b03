/*
 * Shared date formatters: one for HTTP Date headers, pinned to GMT, and one for the ISO-style
 * timestamps in SugarSync XML replies.
 */
package com.android.sugarsync;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormats {
    protected static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static { httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }
    protected static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.US);
}
