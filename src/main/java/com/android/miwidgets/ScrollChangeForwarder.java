package com.android.miwidgets;

/**
 * Passes scroll changes on, dropping vertical values for the change listener and adding current
 * scrollY for the position listener.
 */
class ScrollChangeForwarder implements ScrollChangeObserver
{
	final MiScrollView	scrollView;

	ScrollChangeForwarder(MiScrollView paramMiScrollView)
	{
		this.scrollView = paramMiScrollView;
	}

	@Override
	public void onScrollChanged(final int paramInt1, final int paramInt2, final int paramInt3, final int paramInt4)
	{
		final int i = this.scrollView.getScrollY();
		if (this.scrollView.scrollChangeListener != null)
		{
			this.scrollView.scrollChangeListener.onScrollChanged(paramInt1, 0, paramInt3, 0);
		}
		if (this.scrollView.scrollPositionListener != null)
		{
			this.scrollView.scrollPositionListener.onScrollPositionChanged(paramInt1, i);
		}
	}
}
