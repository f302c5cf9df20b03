/*
 * Callbacks through which operations report added and removed files, path changes, progress, the
 * start and end of each task, and questions whose answer comes back through a ResultCallback.
 */
package com.android.mixplorer.menu;

import java.util.List;

import com.android.mixplorer.FileItem;

public interface PackageListener {
    void onFileRemoved(FileItem item);

    void onFileAdded(FileItem item);

    void onOperation(FileItem source, FileItem target, OperationType type,
            ResultCallback callback);

    void onPathChanged(OperationTask task, String source, String target);

    void onProgress(long total, long processed, float speed, String title);

    void onTaskFinished(OperationTask task, boolean success, String source,
            String target, OperationType type, List items);

    void onTaskStarted(OperationTask task);
}
