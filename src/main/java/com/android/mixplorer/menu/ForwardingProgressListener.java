/*
 * Relays a transfer's progress to the manager for one task, first aborting with
 * InterruptedException when the task has been stopped.
 */
package com.android.mixplorer.menu;

import com.android.cloud.ProgressListener;

import lombok.SneakyThrows;

class ForwardingProgressListener extends ProgressListener {
    final OperationManager manager;
    final OperationTask task;

    ForwardingProgressListener(OperationManager manager, OperationTask task) {
        this.manager = manager;
        this.task = task;
    }

    @SneakyThrows
    public void onProgress(long transferred, long total) {
        // Checked before reporting, so a stopped task reports no further progress.
        if (task.isStopped()) {
            throw new InterruptedException();
        }

        // transferred is this step's bytes, which reportProgress adds to the task's count.
        manager.reportProgress(transferred, task);
    }
}
