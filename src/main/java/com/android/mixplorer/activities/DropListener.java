/*
 * Accepts a dropped item id exactly when the browse controller's handleDrop returns true, passing
 * that result back unchanged.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.StringFilter;

class DropListener implements StringFilter {
    final BrowseActivity activity;

    DropListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(String itemId) {
        return activity.browseController.handleDrop(itemId);
    }
}
