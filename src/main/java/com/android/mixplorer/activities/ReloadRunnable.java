package com.android.mixplorer.activities;

import com.android.miwidgets.BrowseListView;

/**
 * Shows the progress indicator for one page.
 */
class ReloadRunnable implements Runnable
{
	final BrowseActivity activity;
	final BrowseListView item;

	ReloadRunnable(BrowseActivity act, BrowseListView item)
	{
		this.activity = act;
		this.item = item;
	}

	public void run()
	{
		activity.setProgressVisible(item, true);
	}
}
