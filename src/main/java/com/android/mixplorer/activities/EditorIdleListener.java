package com.android.mixplorer.activities;

import com.android.miwidgets.ActionCallback;
import com.android.miwidgets.MiEditor;

/**
 * When skipLineNumbers is set, clears it and sends the buffered pageText to load. Because
 * the flag is cleared first, a repeat call does nothing.
 */
class EditorIdleListener implements ActionCallback {
    final TextEditorActivity activity;
    final MiEditor editor;

    EditorIdleListener(TextEditorActivity textEditorActivity, MiEditor editor) {
        this.activity = textEditorActivity;
        this.editor = editor;
    }

    @Override
    public void onAction() {
        if (this.editor.skipLineNumbers) {
            this.editor.skipLineNumbers = false;
            this.activity.sendLoadMessage(this.editor.pageText.toString());
        }
    }
}
