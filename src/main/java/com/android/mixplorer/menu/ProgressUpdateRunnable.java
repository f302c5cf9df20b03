/*
 * Shows a running byte total in the progress dialog on the UI thread; it does nothing when no
 * dialog exists.
 */
package com.android.mixplorer.menu;

final class ProgressUpdateRunnable implements Runnable {
    final long progress;

    ProgressUpdateRunnable(long j) {
        this.progress = j;
    }

    @Override
    public void run() {
        if (FileOpener.progressDialog != null) {
            FileOpener.progressDialog.setSizeText(this.progress);
        }
    }
}
