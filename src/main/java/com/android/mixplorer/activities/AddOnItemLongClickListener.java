/*
 * Click handler that holds a PreferenceActivity; its onClick body is empty, so clicks do nothing.
 */
package com.android.mixplorer.activities;

import android.view.View;

class AddOnItemLongClickListener implements View.OnClickListener {
    final PreferenceActivity activity;

    AddOnItemLongClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}
