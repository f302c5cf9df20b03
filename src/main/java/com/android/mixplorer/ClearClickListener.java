/*
 * Starts adding a cloud account with no handler and no preset values when its view is clicked.
 */
package com.android.mixplorer;

import android.view.View;

class ClearClickListener implements View.OnClickListener {

    final BrowseController owner;

    ClearClickListener(BrowseController bottomBar) {
        this.owner = bottomBar;
    }

    public void onClick(View view) {
        BrowseController.addCloud(this.owner, null, null, null);
    }
}
