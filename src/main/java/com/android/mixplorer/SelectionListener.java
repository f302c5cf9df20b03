/*
 * Receives items from a selection callback and marks each non-null one as selectable and checked
 * in the folder adapter. When the selection completes, the panel's rows are redrawn and all lists
 * are refreshed.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.ui.SelectionCallback;

class SelectionListener implements SelectionCallback {

    final FileListAdapter folder;
    final com.android.miwidgets.FileListView panel;
    final BrowseController owner;

    SelectionListener(BrowseController browseController, FileListAdapter adapter, com.android.miwidgets.FileListView fileListView) {
        this.owner = browseController;
        this.folder = adapter;
        this.panel = fileListView;
    }

    @Override
    public void onComplete() {
        this.panel.invalidateViews();
        this.owner.refreshAll();
    }

    @Override
    public void onSelected(FileItem item) {
        // Null items are skipped.
        if (item != null) {
            item.selectable = true;
            this.folder.setItemChecked(item, true);
        }
    }
}
