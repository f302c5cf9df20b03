/*
 * Refreshes one file pane after its adapter's data changed: the adapter is told to redraw, the
 * controller gets the adapter's count point for the pane's info, then is told the pane was
 * updated.
 */
package com.android.mixplorer;

import android.widget.BaseAdapter;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.miwidgets.FileListView;

class AdapterRefreshAlt implements Runnable {
    final TaskHost owner;
    final FileListAdapter adapter;
    final FileListView view;

    AdapterRefreshAlt(TaskHost taskHost, FileListAdapter fileListAdapter, FileListView fileListView) {
        owner = taskHost;
        adapter = fileListAdapter;
        view = fileListView;
    }

    public void run() {
        ((BaseAdapter) adapter).notifyDataSetChanged();
        owner.controller.updatePaneInfo(view, adapter.getCountPoint(), false);
        owner.controller.onPaneUpdated(view);
    }
}
