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
	public void onScrolled(final int paramInt1, final int paramInt2, final int paramInt3, final int paramInt4)
	{
		final int i = this.scrollView.getScrollY();
		if (this.scrollView.scrollListener != null)
		{
			this.scrollView.scrollListener.onScrollChanged(paramInt1, 0, paramInt3, 0);
		}
		if (this.scrollView.thumbHelper != null)
		{
			this.scrollView.thumbHelper.updatePosition(paramInt1, i);
		}
	}
}
