package com.android.mixplorer.menu;

import com.android.errors.HttpResultException;
import com.android.mixplorer.FileItem;

import org.apache.commons.compress.archivers.ArchiveException;

import java.io.IOException;

// Used by a move that has to copy: deletes the source once the target holds a matching copy
class ItemOverwriteListener implements ConflictCallback {
    /**
     * Deletes the source only after a copy it accepts. A file must match the copy's size; a folder
     * is deleted without a size check. Nothing is deleted once the task has stopped or when no
     * target is given.
     */
    final OperationTask task;

    ItemOverwriteListener(final OperationTask task) {
        this.task = task;
    }

    @Override
    public void onResolved(final FileItem fileItem, final FileItem fileItem2) throws HttpResultException, ArchiveException, IOException, InterruptedException {
        if (fileItem2 != null && (fileItem.isDirectory() || fileItem.getSize() == fileItem2.getSize()) && !this.task.isStopped()) {
            this.task.owner.deleteFile(fileItem, this.task);
        }
    }
}
