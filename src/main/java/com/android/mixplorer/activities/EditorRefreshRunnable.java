/*
 * Recomputes all search matches and the shown match count, but only while a search is active
 * (search is non-null).
 */
package com.android.mixplorer.activities;

class EditorRefreshRunnable implements Runnable {
    final TextEditorActivity activity;

    EditorRefreshRunnable(TextEditorActivity textEditorActivity) {
        this.activity = textEditorActivity;
    }

    @Override
    public void run() {
        if (this.activity.editor.search != null) {
            this.activity.findAll();
            this.activity.updateSearchCount();
        }
    }
}
