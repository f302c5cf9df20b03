/*
 * Carries one progress step from the clearing thread to the dialog on the handler's thread. value
 * is the number of entries handled before this one, and total is the directory's entry count.
 */
package com.android.mixplorer.thumb;

class ProgressUpdateTask implements Runnable {
    final CacheClearTask task;
    final long total;
    final int value;

    ProgressUpdateTask(CacheClearTask cacheClearTask, int i, long j) {
        this.task = cacheClearTask;
        this.value = i;
        this.total = j;
    }

    public void run() {
        this.task.owner.progressDialog.setPercent(this.value, this.total);
    }
}
