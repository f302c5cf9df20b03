/*
 * Runs on the UI thread after a background open ends; it closes the progress dialog and clears the
 * shared reference so openFile accepts new requests.
 */
package com.android.mixplorer.menu;

class DismissProgressRunnable implements Runnable {
    final OpenFileTask task;

    DismissProgressRunnable(OpenFileTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (FileOpener.progressDialog != null) {
            FileOpener.progressDialog.dismiss();
            FileOpener.progressDialog = null;
        }
    }
}
