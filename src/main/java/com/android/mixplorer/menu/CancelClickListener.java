/*
 * Handles the progress dialog's pause button as a cancel: it disables the button and sets the
 * shared cancelled flag.
 */
package com.android.mixplorer.menu;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ShowProgressRunnable runnable;

    CancelClickListener(ShowProgressRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        FileOpener.cancelled = true;
    }
}
