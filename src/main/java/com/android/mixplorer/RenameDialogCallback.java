/*
 * Input callback that passes the entered text to RenameRunnable on the UI thread, along with the
 * file and its two flags.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;

class RenameDialogCallback implements InputValidator {
	final BrowseController controller;
	final FileItem file;
	final boolean primaryFlag;
	final boolean secondaryFlag;

	RenameDialogCallback(BrowseController dm, FileItem file, boolean z, boolean z2) {
		this.controller = dm;
		this.file = file;
		this.primaryFlag = z;
		this.secondaryFlag = z2;
	}

	@Override
	public boolean validate(View view, String str) {
		controller.activity.runOnUiThread(new RenameRunnable(this, str));
		// Reports every input as valid; no check is done here.
		return true;
	}
}
