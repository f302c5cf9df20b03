/*
 * Runs the Bluetooth activity's toggle as a posted task.
 */
package com.android.mixplorer.activities;

class ToggleRunnable implements Runnable
{
	final BluetoothActivity activity;

	ToggleRunnable(BluetoothActivity act)
	{
		activity = act;
	}

	public void run()
	{
		activity.toggle();
	}
}
