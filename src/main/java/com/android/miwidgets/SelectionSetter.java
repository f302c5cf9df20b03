/*
 * When run, applies the stored start and end selection to the picker's input field, so the
 * selection can be posted.
 */
package com.android.miwidgets;

class SelectionSetter implements Runnable
{
	final MiNumberPicker	picker;
	int						end;
	int						start;

	SelectionSetter(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public void run()
	{
		this.picker.inputText.setSelection(this.start, this.end);
	}
}
