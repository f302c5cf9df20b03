/*
 * Starts a Bluetooth device scan on the activity when run.
 */
package com.android.mixplorer.activities;

class StartScanRunnable implements Runnable
{
	final BluetoothActivity activity;

	StartScanRunnable(BluetoothActivity act)
	{
		this.activity = act;
	}

	public void run()
	{
		activity.startScan();
	}
}
