/*
 * Cancel handler for a key prompt. It switches the list view to its empty state through the
 * activity and disables the clicked view so it cannot fire again.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.FileListView;

class KeyCancelListener implements View.OnClickListener {
    final BrowseActivity activity;
    final FileListView fileListView;

    KeyCancelListener(BrowseActivity aBrowseActivity, FileListView fileListView) {
        this.activity = aBrowseActivity;
        this.fileListView = fileListView;
    }

    @Override
	public void onClick(View v) {
        activity.updateEmptyState(fileListView);
        v.setEnabled(false);
    }
}
