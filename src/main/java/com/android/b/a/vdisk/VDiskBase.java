/*
 * Shares one date format, fixed to the US locale so day and month names parse the same on any
 * device.
 */
package com.android.b.a.vdisk;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class VDiskBase {

    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
}
