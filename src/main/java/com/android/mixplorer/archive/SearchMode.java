/*
 * Lists the five ways search matches names; each constant holds a string resource whose plain text
 * toString returns as its label.
 */
package com.android.mixplorer.archive;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;

public enum SearchMode {
	CONTAINS(R.string.contains),
	PREFIX(R.string.prefix),
	SUFFIX(R.string.suffix),
	WHOLE(R.string.words),
	REGEX(R.string.regex);

	private int labelRes;

	SearchMode(int resId) {
		labelRes = resId;
	}

	public String toString() {
		return StringResources.getPlainString(labelRes);
	}
}
