/*
 * Click handler that reloads the controller's current listing.
 */
package com.android.mixplorer;

import android.view.View;

class RefreshClickListener2 implements View.OnClickListener {
	final BrowseController controller;

	RefreshClickListener2(BrowseController dm) {
		this.controller = dm;
	}

	@Override
	public void onClick(View view) {
		controller.refresh();
	}
}
