package com.android.mixplorer;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

/**
 * After logout, resets panels under the path and clears the bookmark's saved credentials.
 */
class BookmarkRemoveRunnable implements Runnable {

    final RefreshAfterDeleteRunnable parent;

    BookmarkRemoveRunnable(RefreshAfterDeleteRunnable refreshRunnable) {
        this.parent = refreshRunnable;
    }

    @Override
    public void run() {
        String normalizePath = FileUtils.normalizePath(this.parent.folder.getPath());
        int childCount = this.parent.owner.getPager().getChildCount();
        for (int i = 0; i < childCount; i++) {
            FileListView fileListView = (FileListView) this.parent.owner.getPager().getPageView(i);
            FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
            // A prefix match, so panels showing subfolders of the path are reset as well.
            if (adapter != null && adapter.getPath().startsWith(normalizePath)) {
                adapter.reset();
                this.parent.owner.refreshList(fileListView, true);
                this.parent.owner.updateView(fileListView);
            }
        }
        RemoteEntry findEntry = AppImpl.settings.getEntry(normalizePath, MenuType.BOOKMARK);
        if (findEntry != null) {
            // Only the credentials are blanked; the bookmark entry itself is kept.
            findEntry.setCredentials("", "");
            AppImpl.settings.updateEntry(findEntry);
        }
        FileUtils.showToast(this.parent.owner.activity, Integer.valueOf(R.string.done));
    }
}
