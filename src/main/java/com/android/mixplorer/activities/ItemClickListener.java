/*
 * Starts one background thread per clicked device so the file transfer runs off the UI thread.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener
{
	final BluetoothActivity activity;

	ItemClickListener(BluetoothActivity act)
	{
		this.activity = act;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id)
	{
		// The new thread replaces the activity's scanThread reference; an earlier thread is not
		// stopped here.
		activity.scanThread = new Thread(new DeviceConnectRunnable(this,
				parent, position));
		activity.scanThread.start();
	}
}
