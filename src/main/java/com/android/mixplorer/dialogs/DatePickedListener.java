/*
 * Receives the date from DatePickerDialog: the picked day on OK, the picker's minimum for any
 * other button.
 */
package com.android.mixplorer.dialogs;

public interface DatePickedListener
{
	void onDatePicked(DatePickerDialog pickerDialog, long timeInMillis);
}
