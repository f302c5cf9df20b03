/*
 * Background task that asks the task manager for a file with the given name and type in the
 * adapter's folder. It then passes the result, with the panel and dialog, to applyResult, which
 * shows a failure toast when that result is null.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.options.FileType;

class SaveRunnable implements Runnable {

    final com.android.miwidgets.FileListView panel;
    final FileListAdapter folder;
    final BaseDialog dialog;
    final FileType type;

    final String name;
    final BrowseController owner;

    SaveRunnable(BrowseController owner, FileListAdapter adapter, String str, FileType fileType, com.android.miwidgets.FileListView fileListView, BaseDialog baseDialog) {
        this.owner = owner;
        this.folder = adapter;
        this.name = str;
        this.type = fileType;
        this.panel = fileListView;
        this.dialog = baseDialog;
    }

    public void run() {
        // The folder path is read from the adapter when the task runs, not when it is built.
        FileItem createFile = this.owner.activity.getTaskManager().findFile(this.folder.getPath(), this.name, this.type);
        BrowseController.applyResult(this.owner, this.panel, createFile, this.dialog);
    }
}
