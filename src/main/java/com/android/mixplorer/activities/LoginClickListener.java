/*
 * Click handler that asks the browse controller to reload the given list view, passing no path.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.FileListView;

class LoginClickListener implements View.OnClickListener {
    final BrowseActivity activity;
    final FileListView fileListView;

    LoginClickListener(BrowseActivity activity, FileListView fileListView) {
        this.activity = activity;
        this.fileListView = fileListView;
    }

    @Override
    public void onClick(View view) {
        activity.browseController.reload(fileListView, null);
    }
}
