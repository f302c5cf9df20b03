/*
 * Shared parser for Dropbox timestamps, with English weekday and month names and a numeric time
 * zone.
 */
package com.android.cloud.dropbox;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DropboxConstants {
    protected static final String locale = Locale.ENGLISH.toString();
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
}
