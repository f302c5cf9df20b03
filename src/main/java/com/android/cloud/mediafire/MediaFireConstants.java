/*
 * Pattern for MediaFire timestamps, a date followed by a 24-hour time, shared by the account and
 * folder parsers.
 */
package com.android.cloud.mediafire;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class MediaFireConstants {

    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
