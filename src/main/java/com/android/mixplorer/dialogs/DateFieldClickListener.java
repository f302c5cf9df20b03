/*
 * Opens a DatePickerDialog for one of SearchDialog's date fields, starting from the date kept in
 * that field's tag.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

class DateFieldClickListener implements View.OnClickListener
{
	final SearchDialog	dialog;

	DateFieldClickListener(SearchDialog searchDialog)
	{
		this.dialog = searchDialog;
	}

	@Override
	public void onClick(View dateField)
	{
		long initialDate = ((Long) dateField.getTag()).longValue();
		// A tag of 0, meaning unset, or any value up to the picker's minimum starts the picker at
		// the current time.
		if (initialDate <= 18000000L)
		{
			initialDate = System.currentTimeMillis();
		}
		// DateSetCallback writes the result back into this same field; if another picker is
		// already showing, the static flag stops this one from showing.
		new DatePickerDialog(dialog.getContext(), 18000000L, initialDate,
				new DateSetCallback(this, dateField)).show();
	}
}
