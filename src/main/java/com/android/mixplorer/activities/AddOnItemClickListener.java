/*
 * List item click handler tied to a PreferenceActivity whose click callback is empty, so selecting
 * an item has no effect.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.dialogs.ItemClickListener;

class AddOnItemClickListener extends ItemClickListener {
    final PreferenceActivity activity;

    AddOnItemClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position) {
    }
}
