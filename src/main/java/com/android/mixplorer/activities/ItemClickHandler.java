/*
 * Handles picks from the Bluetooth screen's menu list: the scan entry starts a device scan, and
 * every pick then dismisses the menu.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;

class ItemClickHandler implements AdapterView.OnItemClickListener
{
	final BluetoothActivity activity;

	ItemClickHandler(BluetoothActivity act)
	{
		this.activity = act;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long itemId)
	{
		ListItem item = (ListItem) parent.getAdapter().getItem(position);
		// Items are matched by their sort key, compared against string resource ids; any other key
		// only dismisses.
		switch (item.getSortKey())
		{
			case R.string.scan:
				activity.startScan();
				break;
		}
		activity.contentHelper.dismiss();
	}
}
