/*
 * Returns a new LogImpl on every call and ignores the class; the string overload falls back to
 * AppImpl when the class name cannot be loaded.
 */
package com.android.util;

import com.android.mixplorer.AppImpl;

import org.apache.commons.logging.Log;

public class LogFactory {
    public static Log getLogger(final Class cls) {
        return new LogImpl();
    }

    public static Log getLogger(final String cls) {
        try {
            return getLogger(Class.forName(cls));
        } catch (final Exception e) {
            return getLogger(AppImpl.class);
        }
    }
}
