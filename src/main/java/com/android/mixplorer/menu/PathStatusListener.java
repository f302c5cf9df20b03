/*
 * Follows an operation as each path is processed: it counts the item into the task's sizes, aborts
 * when the task is stopped, and tells the manager's listener the source path and its place under
 * the destination.
 */
package com.android.mixplorer.menu;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.options.FileUtils;

import lombok.SneakyThrows;

class PathStatusListener extends ProgressListener {
    final OperationManager manager;
    final OperationTask task;
    final String basePath;
    final String destPath;

    PathStatusListener(OperationManager manager, OperationTask task,
            String basePath, String destPath) {
        this.manager = manager;
        this.task = task;
        this.basePath = basePath;
        this.destPath = destPath;
    }

    @SneakyThrows
    public void onStatus(String pathInfo, boolean count) {
        // Counting comes before the stop check, so the path that sees the stop is still counted.
        manager.incrementCount(task.sizes, count);

        if (task.isStopped()) {
            throw new InterruptedException();
        }

        // pathInfo must start with basePath plus one separator; e.g. base /a and path /a/b/c give
        // b/c, which is joined onto destPath.
        String srcPath = pathInfo.substring(basePath.length() + 1);

        if (manager.listener != null) {
            manager.listener.onPathChanged(task, pathInfo,
                    FileUtils.joinPath(this.destPath, srcPath));
        }
    }
}
