/*
 * Runs on the handler's thread and creates and shows the progress dialog for a cache clear. It
 * stores the dialog on the owning DiskThumbCache, so the later progress and dismiss tasks find it
 * there. Its cancel button is wired to interrupt the worker thread given here.
 */
package com.android.mixplorer.thumb;

import com.android.mixplorer.dialogs.OperationDialog;

class ClearProgressTask implements Runnable {
    final CacheClearTask task;
    final Thread thread;

    ClearProgressTask(CacheClearTask cacheClearTask, Thread thread) {
        this.task = cacheClearTask;
        this.thread = thread;
    }

    public void run() {
        this.task.owner.progressDialog = new OperationDialog(this.task.activity);
        this.task.owner.progressDialog.setCancelListener(new CancelClickListener(this));
        this.task.owner.progressDialog.show();
    }
}
