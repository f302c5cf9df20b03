/*
 * Forwards one item's progress to the manager, aborting once the task is stopped, and corrects the
 * task's required byte total when the processed size differs from the item's recorded size.
 */
package com.android.mixplorer.menu;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;

import lombok.SneakyThrows;

class SizeAdjustingProgressListener extends ProgressListener {
    final OperationManager manager;
    final OperationTask task;
    final long expected;
    final FileItem item;

    SizeAdjustingProgressListener(OperationManager manager, OperationTask task, long expected, FileItem item) {
        this.manager = manager;
        this.task = task;
        this.expected = expected;
        this.item = item;
    }

    @SneakyThrows
    public void onProgress(long totalBytes, long processedBytes) {
        if (task.isStopped()) {
            throw new InterruptedException();
        }

        // Only applies while requiredBytes still equals the value given at construction; e.g.
        // expected 1000, item size 200 and processed 250 make it 1050, after which this check
        // fails.
        if (task.requiredBytes == this.expected) {
            task.requiredBytes += processedBytes - this.item.getSize();
        }

        manager.reportProgress(totalBytes, task);
    }
}
