/*
 * Click handler that confirms the given selection with the controller, passing true.
 */
package com.android.mixplorer;

import android.view.View;

import java.util.Set;

class SelectionConfirmListener implements View.OnClickListener {
	final BrowseController controller;
	final Set items;

	SelectionConfirmListener(BrowseController dm, Set set) {
		this.controller = dm;
		this.items = set;
	}

	@Override
	public void onClick(View view) {
		controller.confirmSelection(items, true);
	}
}
