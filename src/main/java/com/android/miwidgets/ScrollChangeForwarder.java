/*
 * Relays scroll changes from a MiScrollView. The listener gets only horizontal offsets, with 0 for
 * both vertical ones. The thumb helper is updated with the horizontal offset and the view's
 * current vertical scroll.
 */
package com.android.miwidgets;

class ScrollChangeForwarder implements ScrollChangeObserver
{
	final MiScrollView	scrollView;

	ScrollChangeForwarder(MiScrollView paramMiScrollView)
	{
		this.scrollView = paramMiScrollView;
	}

	@Override
	public void onScrolled(final int l, final int t, final int oldl, final int oldt)
	{
		final int i = this.scrollView.getScrollY();
		if (this.scrollView.scrollListener != null)
		{
			this.scrollView.scrollListener.onScrollChanged(l, 0, oldl, 0);
		}
		if (this.scrollView.thumbHelper != null)
		{
			this.scrollView.thumbHelper.updatePosition(l, i);
		}
	}
}
