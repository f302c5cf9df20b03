/*
 * The two saved-list kinds: bookmarks and history.
 */
package com.android.mixplorer;

public enum BookmarkMode {

	BOOKMARK, HISTORY;
}
