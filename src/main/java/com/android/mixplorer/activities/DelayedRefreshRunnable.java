/*
 * Opens the activity's pendingFile through the browse controller, then sets the field to null so
 * that file is handled once.
 */
package com.android.mixplorer.activities;

class DelayedRefreshRunnable implements Runnable {
    final BrowseActivity activity;

    DelayedRefreshRunnable(BrowseActivity aBrowseActivity) {
        this.activity = aBrowseActivity;
    }

    @Override
    public void run() {
        activity.browseController.openFile(activity.pendingFile);
        activity.pendingFile = null;
    }
}
