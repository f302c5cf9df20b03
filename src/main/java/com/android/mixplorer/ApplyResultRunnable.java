/*
 * Applies the outcome of a file lookup or creation to a list panel. If no item came back, a failed
 * toast is shown. Otherwise the panel is refreshed and then scrolled to the item's position in the
 * folder adapter. A dialog, if one was given, is dismissed in both cases.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.options.FileUtils;

class ApplyResultRunnable implements Runnable {

    final com.android.miwidgets.FileListView panel;
    final BaseDialog dialog;
    final FileListAdapter folder;

    final FileItem result;
    final BrowseController owner;

    ApplyResultRunnable(BrowseController browseController, FileItem item, com.android.miwidgets.FileListView fileListView, FileListAdapter adapter, BaseDialog baseDialog) {
        this.owner = browseController;
        this.result = item;
        this.panel = fileListView;
        this.folder = adapter;
        this.dialog = baseDialog;
    }

    public void run() {
        if (this.result == null) {
            FileUtils.showToast(this.owner.activity, Integer.valueOf(R.string.failed));
        } else {
            this.owner.refreshList(this.panel, true);
            // The selection is posted to the panel's queue instead of being set at once, so it
            // runs after the refresh call above has returned.
            this.panel.post(new SetSelectionRunnable(this, this.folder.indexOfItem(this.result)));
        }
        // The dialog may be null.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
