/*
 * Callbacks for tab selection and long clicks, both given the tab's index.
 */
package com.android.miwidgets;

import android.view.View;

public interface OnTabActionListener  
{
	void onTabSelected(int tabIndex);
	void onTabLongClicked(View view, int idx);
}
