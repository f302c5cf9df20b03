/*
 * Treats a click on the view with id toggle as a back press; clicks from views with any other id
 * do nothing.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;

class ToggleClickListener implements View.OnClickListener {
    final PreferenceActivity activity;

     ToggleClickListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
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
