/*
 * Checks that AlphanumComparator orders digit runs by numeric value, so file2 comes before file10,
 * and that file7 comes before file007 even though the two runs have the same value.
 */
package com.android.mixplorer.options;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AlphanumComparatorTest {

	@Test
	@SuppressWarnings("unchecked")
	public void sortsDigitRunsByValue() {
		List<String> names = new ArrayList<>(Arrays.asList("file10", "file2", "file007", "file7", "a"));
		Collections.sort(names, new AlphanumComparator(String.CASE_INSENSITIVE_ORDER));
		assertEquals(Arrays.asList("a", "file2", "file7", "file007", "file10"), names);
	}
}
