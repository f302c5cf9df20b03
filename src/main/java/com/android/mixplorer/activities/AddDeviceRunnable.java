/*
 * Adds one found device to the Bluetooth activity's list adapter when it runs on the UI thread.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.dialogs.ListItem;

class AddDeviceRunnable implements Runnable
{
	final ScanListener listener;
	final ListItem device;

	AddDeviceRunnable(ScanListener listener, ListItem device)
	{
		this.device = device;
		this.listener = listener;
	}

	public void run()
	{
		listener.activity.adapter.add(device);
	}
}
