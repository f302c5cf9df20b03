/*
 * Lists the file-view layouts, each with a button drawable. Layout questions are answered by
 * predicates over fixed sets of constants, so a new constant must be added to each predicate that
 * should include it.
 */
package com.android.mixplorer.options;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.MediaCategory;

public enum ViewMode {
	LIST(R.drawable.button_view_list),
	LIST_DETAILED(R.drawable.button_view_list_detailed),
	GRID_DETAILED(R.drawable.button_view_grid_detailed),
	GRID(R.drawable.button_view_grid),
	GRID_LARGE(R.drawable.button_view_grid_large),
	LIST_ANALYZED(R.drawable.button_view_list_analyzed),
	GRID_ANALYZED(R.drawable.button_view_grid_analyzed),
	LIST_CLEAR(R.drawable.button_view_list_cleared)
	;

	public static final ViewMode DEFAULT = LIST_DETAILED;
	
	private int /*R.drawable*/ iconRes;
	
	ViewMode(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public boolean isAvailableFor(MediaCategory category) {
		// Only GRID and GRID_LARGE are unavailable, and only for IMAGE; every mode suits the other
		// categories.
		return !(category == MediaCategory.IMAGE && (this == GRID || this == GRID_LARGE));
	}
	
	public boolean isList() {
		return this == LIST_CLEAR || this == LIST || this == LIST_DETAILED || this == LIST_ANALYZED;
	}
	
	public boolean isNotClear() {
		return this != LIST_CLEAR;
	}
	
	public boolean showsMetadata() {
		// GRID and GRID_LARGE are the only modes that show no metadata.
		return this == LIST_CLEAR || this == LIST || this == LIST_DETAILED || this == LIST_ANALYZED || this == GRID_DETAILED || this == GRID_ANALYZED;
	}
	
	public boolean showsLarge() {
		return this == LIST_DETAILED || this == LIST_ANALYZED || this == GRID || this == GRID_LARGE;
	}
	
	public boolean showsListing() {
		// Same set as showsMetadata, but without LIST_CLEAR.
		return this == LIST || this == LIST_DETAILED || this == LIST_ANALYZED || this == GRID_DETAILED || this == GRID_ANALYZED;
	}
	
	public boolean isDisabled() {
		return false;
	}
	
	public boolean isAnalyzed() {
		return this == LIST_ANALYZED || this == GRID_ANALYZED;
	}

	public boolean isDetailedList() {
		return this == LIST_DETAILED || this == LIST_ANALYZED;
	}

	public boolean isDetailedGrid() {
		return this == GRID_DETAILED || this == GRID_ANALYZED;
	}
}
