/*
 * Reacts to the picker's input field gaining or losing focus. On gain it selects all the text and
 * asks for the soft keyboard. On loss it collapses the selection to the start and has the picker
 * validate the field's text, passing the view that lost focus.
 */
package com.android.miwidgets;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class NumberPickerFocusListener implements View.OnFocusChangeListener
{
	final MiNumberPicker	picker;

	NumberPickerFocusListener(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public void onFocusChange(final View paramView, final boolean paramBoolean)
	{
		if (paramBoolean)
		{
			this.picker.inputText.selectAll();
			final InputMethodManager localInputMethodManager = this.picker.getInputMethodManager();
			if (localInputMethodManager != null)
			{
				localInputMethodManager.showSoftInput(this.picker.inputText, 0);
			}
		}
		else
		{
			this.picker.inputText.setSelection(0, 0);
			this.picker.validateInputTextView(paramView);
		}
	}
}
