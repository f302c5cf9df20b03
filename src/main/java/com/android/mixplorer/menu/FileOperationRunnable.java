/*
 * Finds the task whose session id matches, resolves the source and target paths to items, and
 * hands both with the task to the manager's replaceFile. Only the first matching task is handled;
 * if none matches, nothing is done.
 */
package com.android.mixplorer.menu;

import java.util.List;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.FileSystemRegistry;

class FileOperationRunnable implements Runnable {
    final OperationManager manager;
    final int sessionId;
    final String sourcePath;
    final String targetPath;

    FileOperationRunnable(OperationManager manager, int id, String source, String target) {
        this.manager = manager;
        this.sessionId = id;
        this.sourcePath = source;
        this.targetPath = target;
    }

    /**
     * Prepares the manager first, since the loop below reads manager.service.threads.
     */
    public void run() {
        manager.waitForService();

        for (OperationTask task : (List<OperationTask>) manager.service.threads) {
            if (task.sessionId != this.sessionId) continue;

            // Each path is looked up through the file system registered for that path, so source
            // and target are resolved independently.
            FileItem sourceItem = FileSystemRegistry.findFileSystem(this.sourcePath).getItemInfo(this.sourcePath);

            FileItem targetItem = FileSystemRegistry.findFileSystem(this.targetPath).getItemInfo(this.targetPath);

            manager.replaceFile(sourceItem, targetItem, task);
            return;
        }
    }
}
