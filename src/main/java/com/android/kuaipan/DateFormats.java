/*
 * Holds one shared US-locale, second-precision timestamp format for parsing file entry times.
 */
package com.android.kuaipan;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {
    protected final static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
}
