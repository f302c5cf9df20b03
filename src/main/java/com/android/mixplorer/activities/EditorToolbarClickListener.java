/*
 * Dispatches the editor toolbar buttons, whose meaning changes while a search is active (search
 * non-null). In that mode undo and redo step to the previous and next match, save replaces the
 * current match and toggle ends the search.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.R;

class EditorToolbarClickListener implements View.OnClickListener {
    final TextEditorActivity activity;

    EditorToolbarClickListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.undo:
                if (this.activity.editor.search != null) {
                    this.activity.findPrevious();
                    return;
                } else {
                    this.activity.editor.undo();
                    return;
                }
            case R.id.redo:
                if (this.activity.editor.search != null) {
                    this.activity.findNext();
                    return;
                } else {
                    this.activity.editor.redo();
                    return;
                }
            case R.id.save:
                if (this.activity.editor.search != null) {
                    this.activity.replaceCurrentMatch(0);
                    return;
                } else if (this.activity.editor.isModified()) {
                    this.activity.saveInBackground(false, ActionType.BACK, false, false);
                    return;
                } else {
                    return;
                }
            case R.id.toggle:
                if (this.activity.editor.search != null) {
                    this.activity.endSearch();
                    return;
                } else if (this.activity.editor.isModified()) {
                    this.activity.showSaveConfirm(true, 0L, ActionType.NONE, R.string.save);
                    return;
                } else {
                    this.activity.finish();
                    return;
                }
            // The overflow menu opens in both modes, and any other id is ignored.
            case R.id.overflow:
                this.activity.showOverflowMenu();
                return;
            default:
                return;
        }
    }
}
