/*
 * Click handler that only disables the tapped view so it stops taking clicks.
 */
package com.android.mixplorer;

import android.view.View;

class ViewDisablingClickListener implements View.OnClickListener {
	final BrowseController controller;

	ViewDisablingClickListener(BrowseController dm) {
		this.controller = dm;
	}

	@Override
	public void onClick(View view) {
		view.setEnabled(false);
	}
}
