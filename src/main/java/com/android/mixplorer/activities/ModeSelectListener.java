/*
 * Switches the editor's encoding to the tapped entry of EncodingList.ALL, indexed by list
 * position.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.util.EncodingList;

/** @noinspection ALL */
class ModeSelectListener extends ItemClickListener {
    final TextEditorActivity activity;

    ModeSelectListener(TextEditorActivity paramTextEditorActivity) {
        this.activity = paramTextEditorActivity;
    }

    @Override
    public void onItemClick(View paramView, int paramInt) {
        EncodingList localFileCharset = EncodingList.ALL[paramInt];
        // Picking the current encoding does nothing; a new one is saved, the buffer is rebuilt for
        // it, and only then is the text reloaded.
        if (!this.activity.editor.encoding.equals(localFileCharset)) {
            this.activity.editor.encoding = localFileCharset;
            this.activity.saveSettings();
            this.activity.initEditorBuffer();
            this.activity.navigate(ActionType.RELOAD);
        }
    }
}
