/*
 * Supplies the one shared timestamp pattern, fixed to US locale, for parsing entry dates.
 */
package com.android.kanbox;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class KanboxBase {

	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

}
