/*
 * Holds one shared US-locale formatter that MeoFile uses to parse modification dates.
 */
package com.android.meocloud;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats {

	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);

}
