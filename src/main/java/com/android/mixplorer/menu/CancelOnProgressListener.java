/*
 * Aborts a transfer once its task has been stopped: each progress callback checks the task and
 * throws InterruptedException, and the byte counts are ignored.
 */
package com.android.mixplorer.menu;

import com.android.cloud.ProgressListener;

import lombok.SneakyThrows;

class CancelOnProgressListener extends ProgressListener {
    final OperationManager manager;
    final OperationTask task;

    CancelOnProgressListener(OperationManager manager, OperationTask task) {
        this.manager = manager;
        this.task = task;
    }

    @SneakyThrows
    public void onProgress(long totalBytes, long processedBytes) {
        if (task.isStopped()) {
            throw new InterruptedException();
        }
    }
}
