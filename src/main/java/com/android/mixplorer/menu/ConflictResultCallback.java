/*
 * Stores the user's answer to a conflict prompt on the waiting task, then resumes that task.
 */
package com.android.mixplorer.menu;

import com.android.mixplorer.FileItem;

class ConflictResultCallback implements ResultCallback {
    final OperationManager manager;
    final FileItem item;
    final OperationTask task;

    ConflictResultCallback(OperationManager manager, FileItem item, OperationTask task) {
        this.manager = manager;
        this.item = item;
        this.task = task;
    }

    public void onResult(Object[] result) {
        // result must hold the ConflictAction at index 0 and the apply-to-all Boolean at index 1,
        // or these casts and reads throw.
        ConflictAction action = (ConflictAction) result[0];
        boolean applyToAll = ((Boolean) result[1]).booleanValue();

        // Folder conflicts and file conflicts keep separate remembered answers, so an answer for
        // one kind leaves the other unset.
        if (item.isDirectory()) {
            task.confirmed = applyToAll;
            task.lastAction = action;
        } else {
            task.silent = applyToAll;
            task.conflictAction = action;
        }

        task.resume();
    }
}
