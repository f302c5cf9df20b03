/*
 * A modal date picker that shows the chosen day in the locale's full date style and reports the
 * result through a DatePickedListener. The constructor limits the picker to the range from the
 * given minimum to the later of the start date and now, and each picker change refreshes the
 * description through onDateChanged. OK builds a timestamp from the picker's year, month and day,
 * while any other clicked view reports the minimum date. A static flag stops a second instance
 * from showing while one is open, and the shown date is saved and restored under the key "millis".
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.miwidgets.OnDateChangedListener;
import com.android.miwidgets.MiDatePicker;
import com.android.miwidgets.MiTextView;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends BaseDialog implements View.OnClickListener,
		OnDateChangedListener
{
	/**
	 * Shared by every instance of this class: show() does nothing while it is set, and dismiss()
	 * clears it.
	 */
	private static boolean	isShowing;

	private MiDatePicker	picker;
	private DatePickedListener		listener;

	private MiTextView		descriptionView;
	private final DateFormat		dateFormat;
	private final Calendar			calendar;

	public DatePickerDialog(Context context, long minDate, long dateMillis,
			DatePickedListener dateSetListener)
	{
		super(context, true);

		setContentView(R.layout.dialog_date_picker);

		setHeading(R.string.date_picker);

		listener = dateSetListener;

		descriptionView = (MiTextView) findViewById(R.id.date_picker_full_descr);
		descriptionView
				.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
		// The calendar and the format must exist before updateDescription runs a few lines below.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		// Style 0 is DateFormat.FULL, the locale's longest date form.
		dateFormat = DateFormat.getDateInstance(0);
		updateDescription(dateMillis);
		picker = (MiDatePicker) findViewById(R.id.datePicker);
		picker.setDate(dateMillis, this);
		picker.setMinValue(minDate);
		// The maximum is today, or the starting date if that is later.
		picker.setMaxValue(Math.max(dateMillis, System.currentTimeMillis()));

		setOkText(R.string.select);
		setCancelText(R.string.clear);
	}

	/**
	 * Shares the calendar with onClick, so the last date shown also supplies the time of day that
	 * OK keeps.
	 */
	private void updateDescription(long millis)
	{
		calendar.setTimeInMillis(millis);
		descriptionView.setText(dateFormat
				.format(calendar.getTime()));
	}

	@Override
	public void onDateChanged(MiDatePicker picker, long millis)
	{
		updateDescription(millis);
	}

	@Override
	public void dismiss()
	{
		isShowing = false;
		super.dismiss();
	}

	@Override
	public void onClick(View clickedView)
	{
		// Anything but OK reports the minimum date, which callers treat as cleared
		long resultMillis = picker.getMinimumDate();
		if (clickedView.getId() == R.id.ok)
		{
			picker.clearFocus();
			// Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; hours and minutes stay
			// as updateDescription last set them.
			calendar.set(1, picker.getYear());
			calendar.set(2, picker.getMonth());
			calendar.set(5, picker.getDayOfMonth());
			resultMillis = calendar.getTimeInMillis();
		}

		if (listener != null)
		{
			listener.onDatePicked(this, resultMillis);
		}
		// Dismisses here even when the listener, as DateSetCallback does, has already dismissed
		// the dialog.
		dismiss();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the date saved by onSaveInstanceState and updates the description to match.
		long millis = savedInstanceState.getLong("millis");
		picker.setDate(millis, this);
		updateDescription(millis);
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		bundle.putLong("millis", picker.getTimeInMillis());
		return bundle;
	}

	@Override
	public void show()
	{
		if (!isShowing)
		{
			isShowing = true;
			super.show();
		}
	}
}
