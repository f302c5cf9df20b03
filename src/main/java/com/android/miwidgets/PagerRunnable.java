package com.android.miwidgets;

import com.android.mixplorer.options.FileUtils;

/**
 * Runs when a long press completes: vibrates briefly, notifies the callback, then resets the
 * pager.
 */
class PagerRunnable implements Runnable
{
	final MiPager	pager;

	PagerRunnable(MiPager paramMiPager)
	{
		this.pager = paramMiPager;
	}

	@Override
	public void run()
	{
		if (this.pager.pagerCallback != null)
		{
			FileUtils.vibrate(20);
			// Marks the press as handled before notifying.
			this.pager.longPressHandled = true;
			this.pager.pagerCallback.onEnd();
		}
		MiPager.access$100(this.pager, 0.0F);
		this.pager.longPressPending = false;
	}
}
