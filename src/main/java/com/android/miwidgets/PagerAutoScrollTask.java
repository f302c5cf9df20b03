/*
 * TimerTask that advances the MiPager's indicator animation on each tick, running on the Timer's
 * thread.
 */
package com.android.miwidgets;

import java.util.TimerTask;

class PagerAutoScrollTask extends TimerTask
{
	final MiPager	pager;

	PagerAutoScrollTask(final MiPager paramMiPager)
	{
		this.pager = paramMiPager;
	}

	@Override
	public void run()
	{
		this.pager.advanceIndicatorAnimation();
	}
}
