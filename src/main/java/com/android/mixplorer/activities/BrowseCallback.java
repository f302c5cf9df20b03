package com.android.mixplorer.activities;

import com.android.miwidgets.WidgetCallback;

/**
 * Widget callback bound to a browse activity.
 */
class BrowseCallback implements WidgetCallback
{
	final BrowseActivity activity;

	BrowseCallback(BrowseActivity act)
	{
		this.activity = act;
	}
}
