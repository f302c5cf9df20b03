/*
 * Shows the long-pressed view's tag as a toast and returns true, so the long press counts as
 * handled.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class EditorTagLongClickListener implements View.OnLongClickListener {
    final TextEditorActivity activity;

    EditorTagLongClickListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        FileUtils.showToast(this.activity, view.getTag());
        return true;
    }
}
