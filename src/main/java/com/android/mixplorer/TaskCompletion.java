/*
 * Finishes a file operation on the UI side: shows its result as a toast, closes the progress
 * dialog, refreshes every pager page backed by a BaseSelectAdapter and, for operations other than
 * delete, rename and restore, tells the controller to finish the task.
 */
package com.android.mixplorer;

import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.android.mixplorer.listing.BaseSelectAdapter;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.OperationTask;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.FileListView;

import java.util.Iterator;
import java.util.List;

class TaskCompletion implements Runnable {
    final TaskHost owner;
    final String title;
    final String message;
    final boolean copy;
    final OperationType operation;
    final List names;
    final OperationTask task;

    TaskCompletion(TaskHost taskHost, String title, String message, boolean copy, OperationType operationType, List list, OperationTask operationTask) {
        owner = taskHost;
        this.title = title;
        this.message = message;
        this.copy = copy;
        operation = operationType;
        names = list;
        task = operationTask;
    }

    public void run() {
        // With title Done and message 3 items the toast reads Done, a line break, then 3 items; a
        // null or empty title leaves just the message.
        FileUtils.showToast(AppImpl.appContext, new StringBuilder().append(title != null && !TextUtils.isEmpty(title) ? new StringBuilder().append(this.title).append("\n").toString() : "").append(this.message).toString());
        if (owner.controller.getProgressDialog() != null) {
            owner.controller.getProgressDialog().dismiss();
        }
        FileListView fileListView = owner.controller.getCurrentList();
        int childCount = owner.controller.getPager().getChildCount();
        for (int i = 0; i < childCount; i++) {
            FileListView paneView = (FileListView) owner.controller.getPager().getPageView(i);
            FileListAdapter fileListAdapter = (FileListAdapter) paneView.getAdapter();
            if ((fileListAdapter instanceof BaseSelectAdapter)) {
                // For a MOVE with copy set, each name is processed: a page whose path is in the
                // names goes to goToPath with null if it is the current list, else is cleared and
                // marked for a new query; otherwise that name is refreshed.
                if (this.copy && this.operation == OperationType.MOVE) {
                    Iterator it = this.names.iterator();
                    while (it.hasNext()) {
                        String str = (String) it.next();
                        if (this.names.contains(fileListAdapter.getPath())) {
                            if (fileListView.getId() == paneView.getId()) {
                                owner.controller.goToPath((String) null);
                            } else {
                                fileListAdapter.reset();
                                ((BaseAdapter) fileListAdapter).notifyDataSetChanged();
                                fileListAdapter.setNeedsQuery(true);
                            }
                        } else {
                            owner.controller.refresh(str);
                        }
                    }
                } else {
                    owner.controller.refreshList(paneView, true);
                }
            }
        }
        if (this.operation != OperationType.DELETE && this.operation != OperationType.RENAME && this.operation != OperationType.RESTORE) {
            // MOVE without copy passes -1 instead of the session id; the second argument is true
            // exactly when copy is false.
            owner.controller.finishTask(this.operation == OperationType.MOVE && !copy ? -1 : task.sessionId, copy ? false : true);
        }
    }
}
