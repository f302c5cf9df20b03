/*
 * Updates the action bar's navigation text for a pane: in normal mode it shows selection info from
 * the pane's adapter, otherwise the stored path formatted for display.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.FileListView;

class PathLoader implements Runnable {
    final ActionBarManager owner;
    final FileListView view;
    final String path;

    PathLoader(ActionBarManager actionBar, FileListView fileListView, String str) {
        owner = actionBar;
        view = fileListView;
        path = str;
    }

    public void run() {
        if (owner.normalMode) {
            owner.updateSelectionInfo((FileListAdapter) view.getAdapter());
            return;
        }
        String path = BrowseController.formatPath(this.path, true);
        if (AppImpl.appSettings.isCompactPaths()) {
            // Compaction runs after formatting, so it works on the display form of the path.
            path = FileUtils.compactPath(path);
        }
        owner.setNavPath(path);
    }
}
