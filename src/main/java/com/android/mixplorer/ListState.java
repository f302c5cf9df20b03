/*
 * Holds a list's saved state: its cursor, selected index, view mode and entries.
 */
package com.android.mixplorer;

import android.database.Cursor;

import java.util.List;

public class ListState {
	final BrowseController owner;
	public Cursor cursor;
	public Integer selectedIndex;
	public int viewMode;
	public List entries;

	public ListState(BrowseController actionsCtrl) {
		this.owner = actionsCtrl;
	}

	/**
	 * Nothing is copied; the given list is stored as it is.
	 */
	public ListState(BrowseController actionsCtrl, Integer selectedMode, int viewMode2, List list) {
		this.owner = actionsCtrl;
		selectedIndex = selectedMode;
		this.viewMode = viewMode2;
		entries = list;
	}
}
