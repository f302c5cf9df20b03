/*
 * Forwards pager events to the browse screen. A selected page becomes the controller's selected
 * page, and the value passed to onPageScrollStateChanged is used as the tab strip's index.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.PageChangeListener;

class PageSwipeListener implements PageChangeListener {
    final BrowseActivity activity;

    PageSwipeListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.browseController.selectPage(null, position);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
        activity.tabHost.setTabIndex(position);
    }
}
