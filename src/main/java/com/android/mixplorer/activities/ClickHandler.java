/*
 * Routes clicks on the Bluetooth screen by view id: overflow opens the menu and toggle calls the
 * activity's toggle.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;

class ClickHandler implements View.OnClickListener
{
	final BluetoothActivity activity;

	ClickHandler(BluetoothActivity act)
	{
		this.activity = act;
	}

	public void onClick(View v)
	{
		// Views with any other id are ignored.
		switch (v.getId())
		{
			case R.id.overflow:
				activity.showMenu();
				break;
			case R.id.toggle:
				activity.toggle();
				break;
		}
	}
}
