/*
 * Receives the new and old horizontal and vertical scroll offsets.
 */
package com.android.miwidgets;

public interface ScrollChangeListener
{
	public abstract void onScrollChanged(int l, int t, int oldl, int oldt);
}
