/*
 * When the pager has a state listener, vibrates briefly, blocks flipping and reports the end. In
 * every case it then resets the reveal progress to zero and clears the pending auto-flip flag.
 */
package com.android.miwidgets;

import com.android.mixplorer.options.FileUtils;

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
		if (this.pager.stateListener != null)
		{
			FileUtils.vibrate(20);
			this.pager.flipBlocked = true;
			this.pager.stateListener.onEnd();
		}
		this.pager.updateRevealProgress(0.0F);
		this.pager.autoFlipPending = false;
	}
}
