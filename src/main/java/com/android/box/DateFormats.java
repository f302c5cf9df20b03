package com.android.box;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {

    // Timestamp format of Box API dates
    protected static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
}
