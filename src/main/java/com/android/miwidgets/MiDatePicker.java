/*
 * Stores the date as three int fields and treats the pickers as a view of them. Every change
 * (setDate, the min and max setters, a restore) runs updateDate to clamp the fields and then
 * refreshPickers to rebuild ranges and values from them. The three pickers' range listeners are
 * built with this view, and notifyDateChanged turns the fields into millis for the outside
 * listener. The calendar field is scratch space shared by daysInMonth and getTimeInMillis, so its
 * date means something only right after one of those calls.
 */
package com.android.miwidgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Year, month and day pickers, in the locale's order, that always hold a real date between the
 * minimum and the maximum: a day past the end of the month goes to its last day, a date outside
 * the range to the nearer end.
 */
public class MiDatePicker extends LinearLayout {
	int year;
	/** Zero-based, as Calendar.MONTH. */
	int month;
	int day;

	final MiNumberPicker yearPicker;
	final MiNumberPicker monthPicker;
	final MiNumberPicker dayPicker;
	/**
	 * Its time of day comes from setDate or construction and survives the date-only set calls, so
	 * getTimeInMillis returns that time of day on the chosen date.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private final Calendar minDate = Calendar.getInstance();
	private final Calendar maxDate = Calendar.getInstance();
	private OnDateChangedListener listener;

	public MiDatePicker(Context context) {
		this(context, null);
	}

	public MiDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		minDate.set(1900, Calendar.JANUARY, 1);
		// Only the year, month and day of minDate and maxDate take part in comparisons; their time
		// of day is ignored.
		maxDate.set(2100, Calendar.DECEMBER, 31);

		yearPicker = new MiNumberPicker(context);
		yearPicker.setWrapSelectorWheel(false);
		yearPicker.setOnRangeChangeListener(new YearPickerListener(this));
		monthPicker = new MiNumberPicker(context);
		monthPicker.setFormatter(new TwoDigitFormatter());
		monthPicker.setOnRangeChangeListener(new MonthPickerListener(this));
		dayPicker = new MiNumberPicker(context);
		dayPicker.setFormatter(new TwoDigitFormatter());
		dayPicker.setOnRangeChangeListener(new DayPickerListener(this));

		final LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		// One char per field in the locale's order; any char other than 'y' or 'M' places the day
		// picker.
		for (char field : android.text.format.DateFormat.getDateFormatOrder(context)) {
			addView(field == 'y' ? yearPicker : field == 'M' ? monthPicker : dayPicker, params);
		}
		setDate(calendar.getTimeInMillis(), null);
	}

	/**
	 * Shows the date of millis and reports later changes to listener.
	 */
	public void setDate(long millis, OnDateChangedListener listener) {
		this.listener = listener;
		calendar.setTimeInMillis(millis);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// Clamping comes first because refreshPickers copies the fields into the pickers exactly
		// as they are.
		updateDate();
		refreshPickers(false);
	}

	public void setMinValue(long millis) {
		minDate.setTimeInMillis(millis);
		updateDate();
		refreshPickers(false);
	}

	public void setMaxValue(long millis) {
		maxDate.setTimeInMillis(millis);
		updateDate();
		refreshPickers(false);
	}

	public long getMinimumDate() {
		return minDate.getTimeInMillis();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return day;
	}

	public long getTimeInMillis() {
		calendar.set(year, month, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * Reports the date rebuilt from the fields; without a listener a change goes unreported.
	 */
	void notifyDateChanged() {
		if (listener != null) {
			listener.onDateChanged(this, getTimeInMillis());
		}
	}

	private static int key(int y, int m, int d) {
		// Packs a date into one int that orders like the calendar: day stays below 32 and month
		// below 12, so key(y, 0, 31) = 384y + 31 is less than key(y, 1, 1) = 384y + 33.
		return (y * 12 + m) * 32 + d;
	}

	private static int key(Calendar c) {
		return key(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private void setFields(Calendar c) {
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	private int daysInMonth() {
		// Day 1 is set before asking the maximum, so a day too large for this month cannot roll
		// the calendar into the next one.
		calendar.set(year, month, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Makes year, month and day a real date inside the range.
	 */
	void updateDate() {
		// Example: day 31 in a 30-day month becomes 30 before the range check, so the key compared
		// is a real date.
		day = Math.min(day, daysInMonth());
		if (key(year, month, day) < key(minDate)) {
			// Below the minimum the whole date is replaced by the minimum's, not only the field
			// that was too low.
			setFields(minDate);
		} else if (key(year, month, day) > key(maxDate)) {
			setFields(maxDate);
		}
	}

	/**
	 * Sets the pickers' ranges to what the range allows around the current date, and their
	 * values. After a day change (fromDay) the day range stands as it is.
	 */
	void refreshPickers(boolean fromDay) {
		yearPicker.setMinValue(minDate.get(Calendar.YEAR));
		yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
		yearPicker.setValue(year);
		final boolean minYear = year == minDate.get(Calendar.YEAR);
		final boolean maxYear = year == maxDate.get(Calendar.YEAR);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		// Month bounds narrow only in an end year of the range; the picker counts months from 1
		// while month and Calendar.MONTH count from 0.
		monthPicker.setMinValue(minYear ? minDate.get(Calendar.MONTH) + 1 : 1);
		monthPicker.setMaxValue(maxYear ? maxDate.get(Calendar.MONTH) + 1 : 12);
		monthPicker.setValue(month + 1);
		if (!fromDay) {
			dayPicker.setMinValue(1);
			dayPicker.setMaxValue(daysInMonth());
			// Day bounds narrow only in the minimum's or the maximum's own month and year;
			// elsewhere they run over the whole month.
			dayPicker.setMinValue(minYear && month == minDate.get(Calendar.MONTH) ? minDate.get(Calendar.DAY_OF_MONTH) : 1);
			dayPicker.setMaxValue(maxYear && month == maxDate.get(Calendar.MONTH) ? maxDate.get(Calendar.DAY_OF_MONTH) : daysInMonth());
		}
		// Set after the ranges: updateDate already put day inside them, and an out-of-range value
		// would make the wrapping day picker jump to the far end instead of clamping.
		dayPicker.setValue(day);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// The pickers' own state is the date saved here.
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Children are skipped on restore as well; the pickers get their values from
		// onRestoreInstanceState through refreshPickers.
		dispatchThawSelfOnly(container);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only year, month and day are saved; the range and the listener are not.
		return new SavedState(super.onSaveInstanceState(), year, month, day);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		final SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		year = saved.year;
		month = saved.month;
		day = saved.day;
		// Restored fields are clamped against the current range before the pickers show them.
		updateDate();
		refreshPickers(false);
	}

	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		final int year;
		final int month;
		final int day;

		SavedState(Parcelable superState, int year, int month, int day) {
			super(superState);
			this.year = year;
			this.month = month;
			this.day = day;
		}

		SavedState(Parcel in) {
			super(in);
			year = in.readInt();
			month = in.readInt();
			day = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Written in the order the Parcel constructor reads them back.
			out.writeInt(year);
			out.writeInt(month);
			out.writeInt(day);
		}
	}
}
