/*
 * Applies the activity's saved file selection to the browse controller, then clears it so it is
 * applied only once.
 */
package com.android.mixplorer.activities;

class UpdateListRunnable implements Runnable
{
	final LoadFilesThread thread;

	UpdateListRunnable(LoadFilesThread thread)
	{
		this.thread = thread;
	}

	public void run()
	{
		thread.activity.browseController.applySelection(thread.activity.selectedFiles,
				false);
		thread.activity.selectedFiles = null;
	}
}
