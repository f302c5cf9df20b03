/*
 * On any click, asks the owning PreferenceActivity to open one fixed shared-folder web address
 * through its openUrl method.
 */
package com.android.mixplorer.activities;

import android.view.View;

class AddOnSaveListener implements View.OnClickListener {
    final PreferenceActivity activity;

    AddOnSaveListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.openUrl("https://drive.google.com/folderview?id=FOLDER_ID_1&usp=sharing#list");
    }
}
