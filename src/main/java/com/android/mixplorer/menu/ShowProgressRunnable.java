/*
 * Creates and shows the progress dialog on the UI thread for an OpenFileTask, stores it in the
 * shared field, and wires its pause button to cancel.
 */
package com.android.mixplorer.menu;

import com.android.mixplorer.dialogs.OperationDialog;

class ShowProgressRunnable implements Runnable {
    final OpenFileTask task;

    ShowProgressRunnable(OpenFileTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        FileOpener.progressDialog = new OperationDialog(this.task.activity);
        FileOpener.progressDialog.setPauseListener(new CancelClickListener(this));
        FileOpener.progressDialog.show();
    }
}
