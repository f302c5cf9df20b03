/*
 * Fades a ScrollBarHelper's thumbs out. The first run puts the helper in the exit state and starts
 * a 250 ms window. After that, currentAlpha turns the elapsed uptime into the alpha used for
 * drawing, and later runs redraw the view until that alpha reaches 0.
 */
package com.android.miwidgets;

import android.os.SystemClock;

class FadeRunnable implements Runnable
{
	final ScrollBarHelper	scrollBar;
	long					fadeStartTime;
	long					fadeDuration;

	FadeRunnable(ScrollBarHelper paramScrollBarHelper)
	{
		scrollBar = paramScrollBarHelper;
	}

	protected int currentAlpha()
	{
		int i = 200;
		if (scrollBar.getState() != ScrollBarState.STATE_EXIT)
			return i;
		long l = SystemClock.uptimeMillis();
		if (l > fadeStartTime + fadeDuration)
			i = 0;
		else
			i = (int) (i - i * (l - fadeStartTime) / fadeDuration);
		return i;
	}

	@Override
	public void run()
	{
		if (scrollBar.getState() != ScrollBarState.STATE_EXIT)
		{
			fadeDuration = 250L;
			fadeStartTime = SystemClock.uptimeMillis();
			scrollBar.setState(ScrollBarState.STATE_EXIT);
		}
		else if (currentAlpha() > 0)
		{
			scrollBar.scrollView.invalidate();
		}
		else
		{
			scrollBar.setState(ScrollBarState.STATE_NONE);
		}
	}
}
