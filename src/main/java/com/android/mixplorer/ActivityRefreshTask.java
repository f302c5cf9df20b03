/*
 * Calls updateUi on the browse controller's activity; ActivityRefresher posts it to the UI thread.
 */
package com.android.mixplorer;

class ActivityRefreshTask implements Runnable {
    final ActivityRefresher parent;

    ActivityRefreshTask(ActivityRefresher refresher) {
        parent = refresher;
    }

    public void run() {
        parent.activity.getActivity().updateUi();
    }
}
