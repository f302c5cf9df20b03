/*
 * Horizontal scroll view that fills its viewport, hides its scroll bar and fading edge, and
 * forwards every scroll offset change to one optional ScrollChangeObserver.
 */
package com.android.miwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollCallbackScrollView extends HorizontalScrollView {
	private ScrollChangeObserver scrollListener;

	public ScrollCallbackScrollView(Context context) {
		this(context, null);
	}

	public ScrollCallbackScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollCallbackScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollView();
	}

	private void initScrollView() {
		setFadingEdgeLength(0);
		setFillViewport(true);
		setSmoothScrollingEnabled(true);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no observer set, scroll changes reach only the superclass.
		if (scrollListener != null) {
			scrollListener.onScrolled(l, t, oldl, oldt);
		}
	}

	/**
	 * Replaces any earlier observer; null stops forwarding.
	 */
	public void setOnScrollChanged(ScrollChangeObserver listener) {
		scrollListener = listener;
	}

}
