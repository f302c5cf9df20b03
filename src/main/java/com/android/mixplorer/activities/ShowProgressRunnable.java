/*
 * Disables the device list and starts the loading animation; HideProgressRunnable undoes each
 * step.
 */
package com.android.mixplorer.activities;

import android.view.View;

class ShowProgressRunnable implements Runnable
{
	final BluetoothActivity activity;

	ShowProgressRunnable(BluetoothActivity act)
	{
		this.activity = act;
	}

	@Override
	public void run()
	{
		activity.listView.setEnabled(false);
		activity.loadingView.setVisibility(View.VISIBLE);
		activity.loadingView.start();
	}
}
