/*
 * Pairs each sort order (name, size, date or type, in either direction) with a drawable resource
 * for its button. enabled is a mutable flag shared by every user of that constant.
 */
package com.android.mixplorer.options;

import com.android.mixplorer.R;

public enum SortMode {
	NAME_ASC(R.drawable.button_sort_name_az), NAME_DESC(R.drawable.button_sort_name_za), SIZE_ASC(R.drawable.button_sort_size_smaller), SIZE_DESC(
			R.drawable.button_sort_size_bigger), DATE_ASC(R.drawable.button_sort_date_newer), DATE_DESC(
			R.drawable.button_sort_date_older), TYPE_ASC(R.drawable.button_sort_type_asc), TYPE_DESC(
			R.drawable.button_sort_type_desc);

	public boolean enabled = true;
	private int /*R.drawable*/iconRes;

	SortMode(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return iconRes;
	}
}
