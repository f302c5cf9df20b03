/*
 * Refreshes every list when clicked, disabling the clicked view first so repeat taps are ignored.
 */
package com.android.mixplorer;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final BrowseController owner;

    RefreshClickListener(BrowseController bottomBar) {
        this.owner = bottomBar;
    }

    public void onClick(View view) {
        view.setEnabled(false);
        this.owner.refreshAll();
    }
}
