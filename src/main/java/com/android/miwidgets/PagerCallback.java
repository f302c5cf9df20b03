/*
 * Callbacks for start, end, active-state changes and previous or next steps.
 */
package com.android.miwidgets;

public interface PagerCallback
{
	public void onStart();
	
	public void onActiveChanged(boolean paramBoolean);
	
	public void onEnd();
	
	public void onPrevious();
	
	public void onNext();
}
