/*
 * Starts a list operation for the chosen remote files on a background thread, telling it whether
 * to share links or the files themselves.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.ItemClickListener;

import java.util.Set;

/**
 * The share dialog's choice for remote files: the first row shares the fetched files, the second
 * their links.
 */
class ShareTypeListener extends ItemClickListener {

    final BrowseController owner;
    final Set files;

    ShareTypeListener(BrowseController browseController, Set set) {
        this.owner = browseController;
        this.files = set;
    }

    @Override
    public void onItemClick(View view, int i) {
        // Row index 1, the second row, means links; any other index shares the files. The new
        // thread keeps the click handler from waiting on the transfer.
        new Thread(new ListOperationTask(this.owner, this.files, i == 1)).start();
    }
}
