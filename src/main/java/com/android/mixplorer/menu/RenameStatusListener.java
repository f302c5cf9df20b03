/*
 * Reports each new path an operation produces: it counts it, aborts if the task is stopped, tells
 * the listener the matching old path and the new item, then refreshes that item.
 */
package com.android.mixplorer.menu;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.FileUtils;

import lombok.SneakyThrows;

class RenameStatusListener extends ProgressListener {
    final OperationManager manager;
    final OperationTask task;
    final String oldPath;
    final FileItem item;

    RenameStatusListener(OperationManager manager, OperationTask task, String oldPath, FileItem item) {
        this.manager = manager;
        this.task = task;
        this.oldPath = oldPath;
        this.item = item;
    }

    @SneakyThrows
    public void onStatus(String newPath, boolean running) {
        manager.incrementCount(task.sizes, running);

        if (task.isStopped()) {
            throw new InterruptedException();
        }

        // newPath must be at least as long as oldPath; e.g. oldPath /d/n and newPath /d/n/f give
        // /f, which is joined onto the item's path to name the old location.
        String srcPath = newPath.substring(this.oldPath.length());

        // The new item is looked up before notifying, since both onFileAdded and the refresh below
        // need its FileItem.
        FileItem renamedItem = FileSystemRegistry.findFileSystem(newPath).getItemInfo(newPath);
        if (manager.listener != null) {
            manager.listener.onPathChanged(task, FileUtils.joinPath(this.item.getPath(), srcPath),
                    newPath);
            if (this.item.getPath().equals(renamedItem.getParentDir())) {
            }

            manager.listener.onFileAdded(renamedItem);
        }

        // Runs whether or not a listener is set.
        FileTypes.refreshFile(renamedItem, false);
    }
}
