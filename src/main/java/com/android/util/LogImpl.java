/*
 * Adapts the commons-logging Log interface to android.util.Log. Every message goes out under one
 * fixed tag and is converted with String.valueOf, so a null message prints as "null". Each level
 * maps to the platform level of the same rank, with fatal going to wtf. The is*Enabled queries ask
 * Log.isLoggable for that tag and level, but the logging methods never consult them, so a caller
 * that skips the check still writes.
 */
package com.android.util;

import android.util.Log;

/**
 * commons-logging output sent to android.util.Log under one tag, each level to its Log level
 * (fatal as wtf); a level is enabled when Log.isLoggable says so.
 */
public class LogImpl implements org.apache.commons.logging.Log {
    /**
     * One tag is shared by every level, so a single log filter shows or hides all of this output.
     */
    private static final String TAG = "MiX";

    @Override
    public boolean isTraceEnabled() {
        // By default the platform reports INFO and above as loggable, so trace and debug read
        // false unless the tag's level has been lowered.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    @Override
    public boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return Log.isLoggable(TAG, Log.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return Log.isLoggable(TAG, Log.ERROR);
    }

    @Override
    public boolean isFatalEnabled() {
        // ASSERT, the highest platform level, stands in for fatal because the platform has no
        // level of that name.
        return Log.isLoggable(TAG, Log.ASSERT);
    }

    @Override
    public void trace(Object message) {
        // String.valueOf keeps a null message from failing; the text null is logged instead.
        Log.v(TAG, String.valueOf(message));
    }

    @Override
    public void trace(Object message, Throwable t) {
        Log.v(TAG, String.valueOf(message), t);
    }

    @Override
    public void debug(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    @Override
    public void debug(Object message, Throwable t) {
        Log.d(TAG, String.valueOf(message), t);
    }

    @Override
    public void info(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    @Override
    public void info(Object message, Throwable t) {
        Log.i(TAG, String.valueOf(message), t);
    }

    @Override
    public void warn(Object message) {
        Log.w(TAG, String.valueOf(message));
    }

    @Override
    public void warn(Object message, Throwable t) {
        Log.w(TAG, String.valueOf(message), t);
    }

    @Override
    public void error(Object message) {
        Log.e(TAG, String.valueOf(message));
    }

    @Override
    public void error(Object message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }

    @Override
    public void fatal(Object message) {
        // wtf is used rather than e. Depending on platform settings, wtf can do more than write a
        // line, so fatal here is not just a louder error.
        Log.wtf(TAG, String.valueOf(message));
    }

    @Override
    public void fatal(Object message, Throwable t) {
        Log.wtf(TAG, String.valueOf(message), t);
    }
}
