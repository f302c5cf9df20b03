package com.android.hubic;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class HubicDates {
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every HubicFile
     * parse.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.US);

    // The storage writes UTC times with microseconds: the parse stops at the seconds.
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

}
