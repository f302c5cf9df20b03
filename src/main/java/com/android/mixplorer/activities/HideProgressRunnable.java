/*
 * Stops and hides the Bluetooth screen's loading view and re-enables the device list, undoing
 * ShowProgressRunnable.
 */
package com.android.mixplorer.activities;

import android.view.View;

class HideProgressRunnable implements Runnable
{
	final BluetoothActivity activity;

	HideProgressRunnable(BluetoothActivity act)
	{
		this.activity = act;
	}

	public void run()
	{
		activity.loadingView.stop();
		activity.loadingView.setVisibility(View.GONE);
		activity.listView.setEnabled(true);
	}
}
