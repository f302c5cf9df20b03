/*
 * Cancel handler for the unlock prompt. It shows the empty state and disables the button so it
 * cannot fire twice. It then posts DelayedOpenRunnable 10 ms later on the list's handler, which
 * either opens the list or finishes the activity.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.FileListView;

class UnlockCancelListener implements View.OnClickListener {
    final BrowseActivity activity;
    final FileListView fileListView;
    final String filePath;

    UnlockCancelListener(BrowseActivity activity, FileListView fileListView, String filePath) {
        this.activity = activity;
        this.fileListView = fileListView;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View view) {
        activity.updateEmptyState(fileListView);
        view.setEnabled(false);
        fileListView.handler.postDelayed(new DelayedOpenRunnable(this), 10);
    }
}
