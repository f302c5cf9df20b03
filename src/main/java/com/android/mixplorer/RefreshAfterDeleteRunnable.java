/*
 * Logs out of the file system serving the adapter's path, then runs BookmarkRemoveRunnable on the
 * UI thread. If the lookup or logout throws, a failed toast is shown instead.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.FileUtils;

class RefreshAfterDeleteRunnable implements Runnable {

    final FileListAdapter folder;
    final BrowseController owner;

    RefreshAfterDeleteRunnable(BrowseController browseController, FileListAdapter adapter) {
        this.owner = browseController;
        this.folder = adapter;
    }

    @Override
    public void run() {
        try {
            FileSystemRegistry.findFileSystem(this.folder.getPath()).logout();
            // This is reached only after logout returns without throwing.
            this.owner.activity.runOnUiThread(new BookmarkRemoveRunnable(this));
        } catch (Exception e) {
            FileUtils.showToast(Integer.valueOf(R.string.failed));
        }
    }
}
