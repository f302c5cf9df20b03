/*
 * Shows an exception to the user as a toast, passing its toString() text, which holds the class
 * name and message, through FileUtils.formatError.
 */
package com.android.mixplorer.menu;

import android.app.Activity;

import com.android.mixplorer.options.FileUtils;

final class ShowErrorRunnable implements Runnable {
    final Activity activity;
    final Exception exception;

    ShowErrorRunnable(Activity activity, Exception exception) {
        this.activity = activity;
        this.exception = exception;
    }

    public final void run() {
        FileUtils.showToast(activity, FileUtils.formatError(this.exception.toString()));
    }
}
