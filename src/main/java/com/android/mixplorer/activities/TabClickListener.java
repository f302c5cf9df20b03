/*
 * Click handler that opens the tab menu anchored to the clicked view for the pager's focused page.
 */
package com.android.mixplorer.activities;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final BrowseActivity activity;

    TabClickListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.browseController.showTabMenu(view, activity.pager.getFocusedPage(), true);
    }
}
