/*
 * Turns on the progress indicator of the given browse page when run.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.FileListView;

class ReloadRunnable implements Runnable
{
	final BrowseActivity activity;
	final FileListView item;

	ReloadRunnable(BrowseActivity act, FileListView item)
	{
		this.activity = act;
		this.item = item;
	}

	public void run()
	{
		activity.setProgressVisible(item, true);
	}
}
