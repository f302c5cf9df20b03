/*
 * Handles taps on a MiNumberPicker's step buttons. It hides the soft keyboard if the input field
 * is active in the input method, drops focus from the field, and then steps the value by one. The
 * step goes up for the view with the increment id and down for any other view.
 */
package com.android.miwidgets;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.mixplorer.R;

class NumberPickerClickListener implements View.OnClickListener
{
	final MiNumberPicker	picker;

	NumberPickerClickListener(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public void onClick(final View paramView)
	{
		final InputMethodManager localInputMethodManager = this.picker.getInputMethodManager();
		if ((localInputMethodManager != null) && (localInputMethodManager.isActive(this.picker.inputText)))
		{
			localInputMethodManager.hideSoftInputFromWindow(this.picker.getWindowToken(), 0);
		}
		this.picker.inputText.clearFocus();
		boolean increament = true;
		if (paramView.getId() == R.id.number_picker_increment)
		{
		}
		else
		{
			increament = false;
		}
		this.picker.changeCurrentByOne(increament);
	}
}
