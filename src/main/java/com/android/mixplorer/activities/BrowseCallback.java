/*
 * Keeps a reference to the browse activity as a direction-change listener.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.DirectionChangeListener;

class BrowseCallback implements DirectionChangeListener
{
	final BrowseActivity activity;

	BrowseCallback(BrowseActivity act)
	{
		this.activity = act;
	}
}
