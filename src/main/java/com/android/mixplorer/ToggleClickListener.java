/*
 * Click handler that passes the tapped view, a container and two text views to the controller's
 * toggleDetails.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.TextView;

class ToggleClickListener implements View.OnClickListener {
	final BrowseController controller;
	final View container;
	final TextView primaryText;
	final TextView secondaryText;

	ToggleClickListener(BrowseController dm, View ap, TextView textView, TextView textView2) {
		this.controller = dm;
		this.container = ap;
		this.primaryText = textView;
		this.secondaryText = textView2;
	}

	@Override
	public void onClick(View view) {
		controller.toggleDetails(view, container, primaryText, secondaryText);
	}
}
