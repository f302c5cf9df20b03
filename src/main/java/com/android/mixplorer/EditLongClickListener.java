/*
 * Long-press handler that shows the plain text of the edit string as a toast.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

class EditLongClickListener implements View.OnLongClickListener {
	final BrowseController controller;

	EditLongClickListener(BrowseController actionsCtrl) {
		controller = actionsCtrl;
	}

	@Override
	public boolean onLongClick(View view) {
		FileUtils.showToast(controller.activity, StringResources.getPlainString(R.string.edit));
		// Returning true marks the long press as handled.
		return true;
	}
}
