/*
 * Pager callbacks that forward activation and edge events to the browse controller.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.AppImpl;
import com.android.miwidgets.PagerCallback;

class ChangeStateListener implements PagerCallback {
    final BrowseActivity activity;

    ChangeStateListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onActiveChanged(boolean active) {
        // On activation with only one child page, a tab at the primary volume is opened first.
        // Focus then moves one page back from the focused page and the title is refreshed; for
        // example, focused page 2 becomes page 1.
        if (active) {
            if (activity.pager.getChildCount() == 1) {
                activity.browseController.openTab(AppImpl.bookmarks.getPrimaryVolume().path, null, false, true);
            }
            activity.pager.setPage(activity.pager.getFocusedPage() - 1, false);
            activity.browseController.updateTitle((String) null);
        }
    }

    @Override
    public void onEnd() {
        activity.browseController.onLastPage();
    }

    @Override
    public void onPrevious() {
        // Reaching the start of the pager opens a new tab at the primary volume.
        activity.browseController.openTab(AppImpl.bookmarks.getPrimaryVolume().path, null, true, true);
    }

    @Override
    public void onNext() {
        activity.browseController.onNextPage();
    }
}
