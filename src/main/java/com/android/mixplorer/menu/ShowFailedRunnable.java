/*
 * UI-thread toast reporting failure when the download from the owning file system returns no file.
 */
package com.android.mixplorer.menu;

import android.app.Activity;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

final class ShowFailedRunnable implements Runnable {
    final Activity activity;

    ShowFailedRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FileUtils.showToast(this.activity, Integer.valueOf(R.string.operation_failed));
    }
}
