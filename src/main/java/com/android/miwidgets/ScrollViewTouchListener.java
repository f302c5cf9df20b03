/*
 * Makes the touched view request focus in touch mode. It returns false, so the view still handles
 * the event normally.
 */
package com.android.miwidgets;

import android.view.MotionEvent;
import android.view.View;

class ScrollViewTouchListener implements View.OnTouchListener
{
	final MiScrollView	scrollView;

	ScrollViewTouchListener(MiScrollView paramMiScrollView)
	{
		this.scrollView = paramMiScrollView;
	}

	@Override
	public boolean onTouch(final View paramView, final MotionEvent paramMotionEvent)
	{
		paramView.requestFocusFromTouch();
		return false;
	}
}
