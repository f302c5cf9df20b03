/*
 * Shows the long-pressed view's tag as a toast and returns true to mark the long press as handled,
 * so no click follows it.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class TagLongClickListener implements View.OnLongClickListener {
    final PreferenceActivity activity;

     TagLongClickListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    @Override
    public boolean onLongClick(View view) {
        FileUtils.showToast(this.activity, view.getTag());
        return true;
    }
}
