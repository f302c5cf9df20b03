/*
 * Callback that ScrollCallbackScrollView fires with new and old scroll offsets.
 */
package com.android.miwidgets;

public interface ScrollChangeObserver {
	public void onScrolled(int l, int t, int oldl, int oldt);
}
