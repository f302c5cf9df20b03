/*
 * Callback receiving a MiNumberPicker and a single int value.
 */
package com.android.miwidgets;

public interface OnValueChangeListener
{
	public abstract void onValueChange(MiNumberPicker paramNumberPicker, int paramInt);
}
