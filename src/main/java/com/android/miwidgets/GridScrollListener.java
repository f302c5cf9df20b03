/*
 * Scroll listener for FileListView that passes scroll positions to its fast scroller and, on state
 * changes, sets the adapter's check mode and pauses or resumes icon and cache loading.
 */
package com.android.miwidgets;

import android.widget.AbsListView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.listing.AdapterCache;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.FileIcons;

class GridScrollListener implements AbsListView.OnScrollListener {
	final FileListView grid;
	final int cpuCores;

	GridScrollListener(FileListView grid, int cpuCores) {
		this.grid = grid;
		this.cpuCores = cpuCores;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (grid.fastScroller != null) {
			grid.fastScroller.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		((FileListAdapter) grid.getAdapter()).setCheckMode(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// With scroll pause disabled, the grid's stored state is left as it was and nothing is
		// paused or resumed.
		if (AppImpl.appSettings.isScrollPauseDisabled()) {
			return;
		}
		// A jump straight from idle to fling is not recorded, so the stored state stays idle and
		// loading resumes instead of pausing.
		if (!((grid.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING))) {
			grid.scrollState = scrollState;
		}
		if (grid.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (cpuCores <= 2) {
				// Pause background loading while flinging on slow devices
				FileIcons.getInstance().onPause();
				AdapterCache.getInstance().pause();
			}
		} else {
			FileIcons.getInstance().onResume();
			AdapterCache.getInstance().resume();
		}

	}
}
