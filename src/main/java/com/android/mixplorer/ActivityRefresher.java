/*
 * Schedules a UI refresh of the browse controller's activity by posting an ActivityRefreshTask to
 * the UI thread, unless FileUtils reports a busy state.
 */
package com.android.mixplorer;

import com.android.mixplorer.options.FileUtils;

class ActivityRefresher implements Runnable {
    final ActionBarManager owner;
    final BrowseController activity;

    ActivityRefresher(ActionBarManager actionBar, BrowseController browseController) {
        owner = actionBar;
        activity = browseController;
    }

    public void run() {
        // While busy, the refresh is dropped, not deferred.
        if (!FileUtils.isBusy()) {
            this.activity.getActivity().runOnUiThread(new ActivityRefreshTask(this));
        }
    }
}
