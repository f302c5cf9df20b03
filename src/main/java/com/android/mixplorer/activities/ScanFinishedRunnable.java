/*
 * Clears the Bluetooth screen's loading state on the UI thread once a scan finishes.
 */
package com.android.mixplorer.activities;

class ScanFinishedRunnable implements Runnable
{
	final ScanListener listener;

	ScanFinishedRunnable(ScanListener listener)
	{
		this.listener = listener;
	}

	public void run()
	{
		listener.activity.setLoading(false);
	}
}
