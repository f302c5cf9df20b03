/*
 * Looks up the list item at a clicked position and hands it to the Bluetooth activity's file
 * transfer, off the UI thread.
 */
package com.android.mixplorer.activities;

import android.widget.AdapterView;

import com.android.mixplorer.dialogs.ListItem;

class DeviceConnectRunnable implements Runnable
{
	final ItemClickListener parent;
	final AdapterView view;
	final int position;

	DeviceConnectRunnable(ItemClickListener parent, AdapterView view,
			int position)
	{
		this.parent = parent;
		this.view = view;
		this.position = position;
	}

	@Override
	public void run()
	{
		// The adapter is read when the thread runs, not at click time.
		ListItem item = (ListItem) view.getAdapter().getItem(position);
		parent.activity.transferFiles(item);
	}
}
