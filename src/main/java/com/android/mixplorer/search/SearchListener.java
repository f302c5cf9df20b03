/*
 * Receives each result a search thread finds, and the end of the search.
 */
package com.android.mixplorer.search;

import com.android.mixplorer.dialogs.ListItem;

public interface SearchListener {
    void onResultFound(SearchThread searchThread, ListItem listItem);

    void onSearchDone(SearchThread searchThread);
}
