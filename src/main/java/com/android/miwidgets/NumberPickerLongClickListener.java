/*
 * On a long press of a picker button, drops focus from the input field and starts repeated
 * stepping. The step goes up for the increment id and down otherwise. Returning true consumes the
 * long click.
 */
package com.android.miwidgets;

import android.view.View;

import com.android.mixplorer.R;

class NumberPickerLongClickListener implements View.OnLongClickListener
{
	final MiNumberPicker	picker;

	NumberPickerLongClickListener(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public boolean onLongClick(final View paramView)
	{
		this.picker.inputText.clearFocus();
		boolean isInc = true;
		if (paramView.getId() == R.id.number_picker_increment)
		{
		}
		else
		{
			isInc = false;
		}
		this.picker.postRepeatIncrement(isInc);
		return true;
	}
}
