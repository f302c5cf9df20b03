/*
 * Receives scan callbacks from a search thread and moves each found device and the finish signal
 * onto the UI thread.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.search.SearchListener;
import com.android.mixplorer.search.SearchThread;

class ScanListener implements SearchListener
{
	final BluetoothActivity activity;

	ScanListener(BluetoothActivity act)
	{
		this.activity = act;
	}

	@Override
	public void onSearchDone(SearchThread thread)
	{
		// Callbacks are dropped once the discoverer is null or interrupted, so a stopped scan adds
		// no more devices.
		if (activity.discoverer != null && !activity.discoverer.isInterrupted())
		{
			activity.runOnUiThread(new ScanFinishedRunnable(this));
		}
	}

	@Override
	public void onResultFound(SearchThread thread, ListItem result)
	{
		if (activity.discoverer != null && !activity.discoverer.isInterrupted())
		{
			activity.runOnUiThread(new AddDeviceRunnable(this, result));
		}
	}
}
