/*
 * Shares one US-locale yyyy/MM/dd HH:mm:ss format for parsing entry times.
 */
package com.android.idrive;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats
{
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
}
