/*
 * Clears the browse controller's list filter when clicked by setting it to null.
 */
package com.android.mixplorer.activities;

import android.view.View;

class ClearFilterClickListener implements View.OnClickListener
{
	final BrowseActivity activity;

	ClearFilterClickListener(BrowseActivity act)
	{
		this.activity = act;
	}

	@Override
	public void onClick(View view)
	{
		// The cast selects the String form of setFilter.
		activity.browseController.setFilter((String) null);
	}
}
