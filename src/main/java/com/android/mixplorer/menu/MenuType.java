/*
 * Lists the menu kinds that MenuTypeListener callbacks report.
 */
package com.android.mixplorer.menu;

public enum MenuType {

	LOCK111, VIEW, SORT, HIDDEN, TAB, TRASH, ZOOM, TAG, HISTORY, RESERVED2, RESERVED3, RESERVED4, RESERVED5, RESERVED6, BOOKMARK

}
