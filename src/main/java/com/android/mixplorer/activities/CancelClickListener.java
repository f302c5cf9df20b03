/*
 * Cancels the loading thread of the browse page now on screen when clicked, then confirms with a
 * "canceled" toast.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.options.FileUtils;

class CancelClickListener implements View.OnClickListener
{
	final BrowseActivity activity;

	CancelClickListener(BrowseActivity act)
	{
		this.activity = act;
	}

	public void onClick(View v)
	{
		FileListView item = activity.getCurrentPage();
		FileListAdapter adapter = (FileListAdapter) item.getAdapter();
		// The page's view id picks which browse thread to stop.
		activity.cancelBrowseThread(item.getId());
		FileUtils.showToast(activity, R.string.canceled);
	}
}
