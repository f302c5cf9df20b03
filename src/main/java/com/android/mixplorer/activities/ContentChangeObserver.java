package com.android.mixplorer.activities;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

/**
 * Schedules a refresh of the activity when observed content changes.
 */
class ContentChangeObserver extends ContentObserver
{
	final BaseActivity activity;

	public ContentChangeObserver(BaseActivity activity, Handler handler)
	{
		super(handler);
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		// Older callback routed to the two-argument form with no URI.
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri)
	{
		super.onChange(selfChange);
		if (uri != null)
		{
			Log.d("CHANGED", uri.toString());
		}

		// Debounce refreshes when several changes arrive in a row
		if (activity.autoRefresh)
		{
			// Each change restarts the 800 ms timer, so a burst triggers one refresh.
			activity.handler.removeCallbacks(activity.refreshTask);
			activity.handler.postDelayed(activity.refreshTask, 800);
		}
	}
}
