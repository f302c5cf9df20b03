/*
 * Checks that the file name input filter drops typed text holding a character not allowed in a
 * file name.
 */
package com.android.mixplorer.dialogs;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileNameInputFilterTest {

	@Test
	public void nameFieldRefusesForbiddenCharacters() {
		EditText name = new EditText(RuntimeEnvironment.getApplication());
		name.setFilters(new InputFilter[] { new FileNameInputFilter() });
		name.append("report");
		// The whole chunk is dropped, not just its slash, so the name ends as report.txt.
		name.append("a/b");
		name.append(".txt");
		assertEquals("report.txt", name.getText().toString());
	}
}
