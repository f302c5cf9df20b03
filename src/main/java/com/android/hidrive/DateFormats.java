/*
 * Holds one shared date format for parsing the service's "modified" timestamps, with English day
 * and month names.
 */
package com.android.hidrive;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats {

    protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);

}
