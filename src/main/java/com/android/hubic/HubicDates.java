package com.android.hubic;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class HubicDates {
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every HubicFile
     * parse.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
            Locale.US);

}
