package com.android.mixplorer;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

/**
 * After logout, clears the bookmark's saved credentials and resets panels under the path.
 */
class BookmarkRemoveRunnable implements Runnable {

    final RefreshAfterDeleteRunnable parent;

    BookmarkRemoveRunnable(RefreshAfterDeleteRunnable refreshRunnable) {
        this.parent = refreshRunnable;
    }

    @Override
    public void run() {
        String normalizePath = FileUtils.normalizePath(this.parent.folder.getPath());
        RemoteEntry findEntry = AppImpl.settings.getEntry(normalizePath, MenuType.BOOKMARK);
        if (findEntry != null) {
            // Only the credentials are blanked; the bookmark entry itself is kept. Blanked before the
            // panels list again, so that they ask to sign in.
            findEntry.setCredentials("", "");
            AppImpl.settings.updateEntry(findEntry);
        }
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
        FileUtils.showToast(this.parent.owner.activity, Integer.valueOf(R.string.done));
    }
}
