/*
 * Holds one shared US-locale parser for the service's timestamp text, reading each time as UTC.
 */
package com.android.cloud.foursync;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormats {

    protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);

    static {
        // Without this the device's own zone would shift every parsed time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
