/*
 * Defers a call to FileUtils.runOnActivity with the stored target and request code, and skips it
 * once the captured activity is finishing.
 */
package com.android.mixplorer.options;

import android.app.Activity;

final class ActivityRunnable implements Runnable {

    final int      requestCode;
    final Object   target;
    final Activity activity;

    ActivityRunnable(Activity a, Object t, int rc) {
        activity = a;
        target = t;
        requestCode = rc;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) FileUtils.runOnActivity(activity, target, requestCode);
    }

}
