/*
 * Forwards each reported position index unchanged to TextEditorActivity.setFontSize, which
 * receives it as its only argument.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.OnPositionChangeListener;

class EditorIndexListener implements OnPositionChangeListener {
    final TextEditorActivity activity;

    EditorIndexListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositionChanged(int index) {
        this.activity.setFontSize(index);
    }
}
