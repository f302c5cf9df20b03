/*
 * Disables the tapped view so it stops taking clicks, then asks the controller to perform its
 * action.
 */
package com.android.mixplorer;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
	final BrowseController controller;

	ActionClickListener(BrowseController activity) {
		this.controller = activity;
	}

	@Override
	public void onClick(View view) {
		view.setEnabled(false);
		controller.performAction();
	}
}
