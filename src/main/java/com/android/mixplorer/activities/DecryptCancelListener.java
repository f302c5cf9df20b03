/*
 * Click handler that only disables the clicked view, so further taps on it are not delivered.
 */
package com.android.mixplorer.activities;

import android.view.View;

class DecryptCancelListener implements View.OnClickListener {
    final BrowseActivity activity;

    DecryptCancelListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
    }
}
