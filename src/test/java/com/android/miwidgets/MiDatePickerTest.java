/*
 * Checks under Robolectric that MiDatePicker clamps its date. Stepping the year away from a leap
 * day lands on the last real day of February, and stepping below the minimum snaps to the minimum.
 * Each step clicks the year picker's third child, which the asserts show moves the year back by
 * one.
 */
package com.android.miwidgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MiDatePickerTest {

	private static long millis(int y, int m, int d) {
		// Months are zero-based Calendar constants, and the time is midnight in the default zone.
		return new GregorianCalendar(y, m, d).getTimeInMillis();
	}

	@Test
	public void pickedDateStaysRealAndInRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MiDatePicker picker = new MiDatePicker(activity);
		picker.setDate(millis(2024, Calendar.FEBRUARY, 29), null);
		picker.setMinValue(millis(2020, Calendar.MARCH, 15));
		picker.setMaxValue(millis(2024, Calendar.DECEMBER, 31));

		// Feb 29 in a year without one becomes Feb 28.
		picker.yearPicker.getChildAt(2).performClick();
		assertEquals(2023, picker.getYear());
		assertEquals(Calendar.FEBRUARY, picker.getMonth());
		assertEquals(28, picker.getDayOfMonth());

		// Going back before the minimum stops at the minimum.
		for (int i = 0; i < 3; i++) {
			// Three more steps would reach Feb 28 2020, which is before Mar 15 2020, so the picker
			// holds the minimum date instead.
			picker.yearPicker.getChildAt(2).performClick();
		}
		assertEquals(2020, picker.getYear());
		assertEquals(Calendar.MARCH, picker.getMonth());
		assertEquals(15, picker.getDayOfMonth());
	}
}
