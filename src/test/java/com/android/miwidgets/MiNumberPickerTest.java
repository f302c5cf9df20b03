/*
 * Checks MiNumberPicker's stepping and input filtering on a range of 1 to 12. With wrapping on,
 * stepping up from 12 returns to 1, and the text field follows. With wrapping off, both ends hold.
 * Typed digits that would form a number above the maximum are dropped.
 */
package com.android.miwidgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.mixplorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiNumberPickerTest {

	@Test
	public void stepsWrapAroundOrStopAtTheEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MiNumberPicker picker = new MiNumberPicker(activity);
		picker.setMinValue(1);
		picker.setMaxValue(12);
		picker.setValue(12);

		picker.findViewById(R.id.number_picker_increment).performClick();
		assertEquals(1, picker.getValue());
		assertEquals("1", picker.inputText.getText().toString());

		// From here the ends stop instead of wrapping: 1 minus one stays 1, and 12 plus one stays
		// 12.
		picker.setWrapSelectorWheel(false);
		// The decrement button is the last child.
		picker.getChildAt(2).performClick();
		assertEquals(1, picker.getValue());
		picker.setValue(12);
		picker.findViewById(R.id.number_picker_increment).performClick();
		assertEquals(12, picker.getValue());

		// Typing a number above the maximum is refused.
		picker.inputText.setText("");
		picker.inputText.append("1");
		// Appending 3 would make 13, which is above 12, so the field keeps 1.
		picker.inputText.append("3");
		assertEquals("1", picker.inputText.getText().toString());
	}
}
