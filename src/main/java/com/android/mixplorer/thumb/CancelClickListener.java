/*
 * Handles the cancel button of the cache-clear dialog: it disables the button so the cancel
 * happens once, and interrupts the deleting thread, which checks its interrupt flag before each
 * file.
 */
package com.android.mixplorer.thumb;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ClearProgressTask task;

    CancelClickListener(ClearProgressTask clearProgressTask) {
        this.task = clearProgressTask;
    }

    public void onClick(View view) {
        view.setEnabled(false);
        this.task.thread.interrupt();
    }
}
