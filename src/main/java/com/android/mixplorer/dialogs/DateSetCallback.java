/*
 * Writes the date from DatePickerDialog back into the clicked SearchDialog field. The millis go
 * into the view's tag, and the text shows the date as yyyy/MM/dd, or "not specified" when it is
 * unset.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

import com.android.miwidgets.MiTextView;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;

class DateSetCallback implements DatePickedListener
{
	final DateFieldClickListener	clickListener;
	final View						field;

	DateSetCallback(DateFieldClickListener dateFieldClickListener, View view)
	{
		this.clickListener = dateFieldClickListener;
		this.field = view;
	}

	@Override
	public void onDatePicked(DatePickerDialog pickerDialog, long timeInMillis)
	{
		// A date at or before the picker's lower bound counts as unset
		if (timeInMillis <= 18000000L)
		{
			timeInMillis = 0l;
		}

		// SearchDialog later parses this tag as the before or after bound, and
		// DateFieldClickListener uses it as the picker's start.
		field.setTag(Long.valueOf(timeInMillis));
		((MiTextView) field).setText(timeInMillis <= 0
				? StringResources.getPlainString(R.string.not_specified)
				: this.clickListener.dialog.dateFormat.format(Long
						.valueOf(timeInMillis)));
		pickerDialog.dismiss();
	}
}
