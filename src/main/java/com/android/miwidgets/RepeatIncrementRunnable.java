/*
 * Steps a MiNumberPicker by one and reposts itself after longPressUpdateInterval, so it repeats
 * until it is removed from the view's queue. setIncrement chooses the direction.
 */
package com.android.miwidgets;

class RepeatIncrementRunnable implements Runnable
{
	final MiNumberPicker	picker;
	private boolean			increment;

	RepeatIncrementRunnable(MiNumberPicker paramNumberPicker)
	{
		picker = paramNumberPicker;
	}

	final void setIncrement(boolean paramBoolean)
	{
		increment = paramBoolean;
	}

	@Override
	public void run()
	{
		picker.changeCurrentByOne(increment);
		picker.postDelayed(this, picker.longPressUpdateInterval);
	}
}
