/*
 * Shows a view's tag as a toast on long click; returning true consumes the event so no regular
 * click follows.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class LongClickHandler implements View.OnLongClickListener
{
	final BluetoothActivity activity;

	LongClickHandler(BluetoothActivity act)
	{
		this.activity = act;
	}

	@Override
	public boolean onLongClick(View v)
	{
		FileUtils.showToast(activity, v.getTag());
		return true;
	}
}
