/*
 * Applies a finished directory load to a pane on the UI thread. Unless the loader was interrupted,
 * it swaps in a new cursor if needed, notifies the adapter, restores scroll or selects the
 * searched item, and updates progress, title, path and info. The action bar and path only follow
 * the pane that is currently active.
 */
package com.android.mixplorer;

import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.CursorListAdapter;
import com.android.mixplorer.listing.FileListAdapter;

class ListRefreshRunnable implements Runnable {
	final AsyncLoader parent;
	final FileListView pane;
	final FileListAdapter adapter;
	final boolean resetScroll;

	ListRefreshRunnable(AsyncLoader b_, FileListView ar, FileListAdapter j_, boolean z) {
		parent = b_;
		pane = ar;
		adapter = j_;
		resetScroll = z;
	}

	@Override
	public void run() {
		// Skips results from a load that was interrupted.
		if (!parent.worker.isInterrupted()) {

			// Check if is current active pane
			boolean isCurrent = pane.getId() == parent.controller.getCurrentList().getId();

			parent.controller.showProgress(pane, false);

			if (isCurrent) {
				// The bar follows the current page's new listing.
				parent.controller.actionBar.bindList(pane);
			}

			if (adapter instanceof CursorListAdapter) {
				CursorListAdapter cur = (CursorListAdapter) adapter;
				// Turning fast scroll off and on again makes the list set it up afresh for the new
				// cursor.
				cur.changeCursor(parent.cursor);
				if (parent.cursor != null) {
					pane.setFastScrollEnabled(false);
					pane.setFastScrollEnabled(true);
				}
			}

			// With resetScroll the adapter just notifies a change and the pane appears at once;
			// otherwise the data is invalidated and the pane fades in.
			if (resetScroll) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else {
				((BaseAdapter) adapter).notifyDataSetInvalidated();
				// A non-empty query is a path: its entry is looked up and selected, e.g. query
				// /sdcard/a.txt selects that file's row.
				if (!TextUtils.isEmpty(parent.query)) {
					FileItem baseFile = new FileItem(false);
					baseFile.setPath(parent.query);
					int position = adapter.indexOfItem(baseFile);
					pane.setSelection(position);
				} else {
					// Posted so the old position is restored after the list has laid out its new
					// data.
					pane.post(new SelectionRestorer(this));
				}
			}

			if (isCurrent) {
				parent.controller.updatePaneInfo(pane, parent.counts, true);
				parent.controller.updatePath(adapter.getPath(), false);
			}

			parent.controller.onPaneUpdated(pane);

			if (parent.controller.isSelectionMode()) {
				// Keeps selection mode active across the reload.
				adapter.enterSelectionMode();
			}

			parent.controller.showProgress(pane, false);

			parent.controller.updateTitle(pane);

			if (resetScroll) {
				if (pane.getVisibility() != View.VISIBLE) {
					pane.setVisibility(View.VISIBLE);
				}
			} else {
				pane.fadeIn();
			}
		}
	}
}
