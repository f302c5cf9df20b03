/*
 * Takes the options chosen in the search dialog. It posts a DelayedSearchRunnable on this list
 * view's handler, which later calls searchFiles with the stored query.
 */
package com.android.mixplorer;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.dialogs.SearchCallback;

class SearchResultHandler implements SearchCallback {
    final BrowseController owner;
    final FileListView listView;
    final String query;

    SearchResultHandler(final BrowseController owner, final FileListView listView, final String query) {
        this.owner = owner;
        this.listView = listView;
        this.query = query;
    }

    @Override
    public void search(final String path, final boolean recursively, final SearchMode mode,
            final long before, final long after, final long bigger, final long smaller) {
        // Each call posts a new runnable 300 ms later. Earlier pending ones are not removed,
        // unlike the posts in AsyncLoader.
        listView.handler.postDelayed(
                new DelayedSearchRunnable(this, path, recursively, mode, before, after, bigger, smaller), 300L);
    }
}
