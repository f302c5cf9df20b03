/*
 * UI-thread toast shown when the cancel button interrupts a download, reporting that the operation
 * was canceled.
 */
package com.android.mixplorer.menu;

import android.app.Activity;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

final class ShowCanceledRunnable implements Runnable {
    final Activity activity;

    ShowCanceledRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FileUtils.showToast(this.activity, Integer.valueOf(R.string.operation_canceled));
    }
}
