/*
 * Turns an int value into the text shown for it.
 */
package com.android.miwidgets;

public interface ValueFormatter
{
	public abstract String format(int paramInt);
}
