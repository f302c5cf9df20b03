/*
 * Applies a finished load to a pane: refreshes the adapter, pushes the loader's counts to the pane
 * info, hides the progress indicator and reports the pane as updated.
 */
package com.android.mixplorer;

import android.widget.BaseAdapter;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.miwidgets.FileListView;

class ViewUpdater implements Runnable {
    final AsyncLoader owner;
    final FileListAdapter adapter;
    final FileListView view;

    ViewUpdater(AsyncLoader asyncTask, FileListAdapter fileListAdapter, FileListView fileListView) {
        owner = asyncTask;
        adapter = fileListAdapter;
        view = fileListView;
    }

    public void run() {
        // Skipped entirely once the loader's worker is interrupted, leaving the pane unchanged.
        if (!owner.worker.isInterrupted()) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
            owner.controller.updatePaneInfo(view, owner.counts, false);
            owner.controller.showProgress(view, false);
            owner.controller.onPaneUpdated(view);
            // 0 is View.VISIBLE; a hidden pane is shown once data arrives.
            if (view.getVisibility() != 0) {
                view.setVisibility(0);
            }
        }
    }
}
