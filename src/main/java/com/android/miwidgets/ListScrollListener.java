/*
 * Passes list scroll events to the MiListView's fast scroller and copies the list's scroll state
 * into MiListView.scrollState.
 */
package com.android.miwidgets;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener
{
	final MiListView	listView;

	ListScrollListener(final MiListView paramMiListView)
	{
		this.listView = paramMiListView;
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)
	{
		// The fast scroller may be null, so it is checked on every event.
		if (this.listView.fastScroller != null)
		{
			this.listView.fastScroller.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView paramAbsListView, final int paramInt)
	{
		// a fling that starts straight from the idle state keeps the stored state
		if ((listView.scrollState == 0) && (paramInt == 2))
			return;
		// Every other transition is stored, including touch scrolling (1) and the return to idle
		// (0).
		listView.scrollState = paramInt;
	}
}
