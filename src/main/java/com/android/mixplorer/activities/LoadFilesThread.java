/*
 * Waits on a background thread for the task service, then applies the saved file selection on the
 * UI thread.
 */
package com.android.mixplorer.activities;

class LoadFilesThread extends Thread
{
	final BrowseActivity activity;

	LoadFilesThread(BrowseActivity act)
	{
		this.activity = act;
	}

	@Override
	public void run()
	{
		activity.taskManager.waitForService();
		activity.runOnUiThread(new UpdateListRunnable(this));
	}
}
