/*
 * Receives the search built by SearchDialog: dates are 0 when unset, and sizes are already
 * multiplied by their unit.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.archive.SearchMode;

public interface SearchCallback
{
	void search(String name, boolean wordSearch, SearchMode searchMode, long before, long after, long bigger, long smaller);
}
