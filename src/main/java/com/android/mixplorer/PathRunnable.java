/*
 * Worker-thread body that asks the task manager for a file named by the typed text in the
 * adapter's folder, with a type derived from that text, then hands the result to applyResult.
 */
package com.android.mixplorer;

import com.android.mixplorer.options.FileUtils;

class PathRunnable implements Runnable {

    final PathEntryClickListener parent;

    final String editString;

    PathRunnable(PathEntryClickListener listener, String path) {
        this.parent = listener;
        this.editString = path;
    }

    public void run() {
        FileItem item = this.parent.owner.activity.getTaskManager().findFile(this.parent.command.getPath(), this.editString, FileUtils.getFileType(this.editString));
        BrowseController.applyResult(this.parent.owner, this.parent.panel, item, this.parent.baseDialog);
    }
}
