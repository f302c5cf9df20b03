/*
 * Callback given the picker along with its old and new values.
 */
package com.android.miwidgets;

public interface OnRangeChangeListener
{
	public abstract void onRangeChange(MiNumberPicker picker, int oldVal, int newVal);
}
