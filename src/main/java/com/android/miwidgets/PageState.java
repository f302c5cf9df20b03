/*
 * Data held per page of a MiPager: a title, a thumbnail, and start, end, current and timing
 * values.
 */
package com.android.miwidgets;

import android.graphics.drawable.Drawable;

class PageState
{
	final MiPager	pager;
	String			title;
	Drawable		thumb;
	long			currentValue;
	long			duration;
	long			startTime;
	long			startValue;
	long			endValue;
	long			endTime;

	PageState(MiPager paramMiPager)
	{
		this.pager = paramMiPager;
	}
}
