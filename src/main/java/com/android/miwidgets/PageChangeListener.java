/*
 * Callbacks for a selected page index and for page scroll-state changes.
 */
package com.android.miwidgets;

public interface PageChangeListener
{
	public abstract void onPageSelected(int position);
	
	public abstract void onPageScrollStateChanged(int position);
}
