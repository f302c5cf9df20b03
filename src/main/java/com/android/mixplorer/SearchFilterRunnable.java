/*
 * UI-thread half of a search update, posted by SearchTextWatcher: it schedules a status update
 * with the Point that the adapter's refreshQuery returned, refreshes the list view, and updates
 * the selection display when the adapter is a BaseSelectAdapter.
 */
package com.android.mixplorer;

import android.graphics.Point;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.BaseSelectAdapter;
import com.android.mixplorer.listing.FileListAdapter;

class SearchFilterRunnable implements Runnable {
   final SearchTextWatcher watcher;
   final FileListView listView;
   final Point status;
   final FileListAdapter adapter;

   SearchFilterRunnable(final SearchTextWatcher watcher, final FileListView listView,
              final Point status, final FileListAdapter adapter) {
      this.watcher = watcher;
      this.listView = listView;
      this.status = status;
      this.adapter = adapter;
   }

   @Override
   public void run() {
      this.watcher.actionBar.scheduleStatusUpdate(this.listView, this.status, false,
                 false);
      this.watcher.actionBar.owner.updateView(this.listView);
      if (this.adapter instanceof BaseSelectAdapter)
         this.watcher.actionBar.owner.updateSelection(this.listView, true);
   }
}
