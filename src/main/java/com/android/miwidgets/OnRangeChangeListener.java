package com.android.miwidgets;

/**
 * Notified with the picker and two range bounds.
 */
public interface OnRangeChangeListener
{
	public abstract void onRangeChange(MiNumberPicker paramNumberPicker, int paramInt1, int paramInt2);
}
