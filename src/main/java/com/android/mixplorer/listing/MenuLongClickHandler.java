/*
 * Long-press handler for ItemAdapter edit buttons that shows the adapter's caption as a toast and
 * consumes the event.
 */
package com.android.mixplorer.listing;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class MenuLongClickHandler implements View.OnLongClickListener {
	final ItemAdapter menu;

	MenuLongClickHandler(ItemAdapter menu2) {
		this.menu = menu2;
	}

	@Override
	public boolean onLongClick(View v) {
		FileUtils.showToast(menu.caption);
		return true;
	}
}
