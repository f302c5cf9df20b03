/*
 * Click handler for the server page's toggle: a click on the view with id toggle acts as the back
 * button, and any other view is ignored.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;

class ToggleBackClickListener implements View.OnClickListener {
    final ServerConfigActivity activity;

    ToggleBackClickListener(ServerConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggle:
                this.activity.onBackPressed();
                return;
            default:
                return;
        }
    }
}
