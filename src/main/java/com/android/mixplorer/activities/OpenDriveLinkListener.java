/*
 * Opens a fixed web page through the activity's openUrl each time the attached view is clicked.
 */
package com.android.mixplorer.activities;

import android.view.View;

class OpenDriveLinkListener implements View.OnClickListener {
    final PreferenceActivity activity;

     OpenDriveLinkListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.openUrl("https://files.example/folder-1");
    }
}
