/*
 * Long-press handler for the server page: it shows the pressed view's tag as a toast and consumes
 * the event by returning true.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class TagLongClickListener2 implements View.OnLongClickListener {
    final ServerConfigActivity activity;

    TagLongClickListener2(ServerConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        FileUtils.showToast(this.activity, view.getTag());
        return true;
    }
}
