/*
 * Saves the custom theme under a name fixed when the listener is built. If that name is null or
 * empty, it opens showNameDialog instead of saving.
 */
package com.android.mixplorer.activities;

import android.text.TextUtils;
import android.view.View;

 class NameOrDefaultClickListener implements View.OnClickListener {
    
    final String text;
    final PreferenceActivity activity;

     NameOrDefaultClickListener(PreferenceActivity preferenceActivity, String str) {
        this.activity = preferenceActivity;
        this.text = str;
    }

    @Override
    public void onClick(View view) {
        if (TextUtils.isEmpty(this.text)) {
            this.activity.showNameDialog();
            return;
        }
        this.activity.saveCustomTheme(this.text, this.activity.customValues);
    }
}
