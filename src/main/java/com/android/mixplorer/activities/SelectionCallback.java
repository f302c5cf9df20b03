package com.android.mixplorer.activities;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Text selection mode of the app's edit fields (set by BaseActivity.setupSelectionCallback). The
 * field's own cut/copy/paste/select-all items are kept: the mode is allowed to start, and a picked
 * item is left to the field, which handles its own items when this returns false.
 */
class SelectionCallback implements ActionMode.Callback {
	final BaseActivity activity;

	SelectionCallback(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
