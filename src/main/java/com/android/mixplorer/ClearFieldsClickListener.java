/*
 * Empties every text field in the tag editor dialog when its reset text is clicked. If no cover is
 * set either, saving afterwards makes SaveTagsClickListener strip all tags instead of writing
 * empty ones.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;

import com.android.mixplorer.dialogs.BaseDialog;

import java.util.List;

class ClearFieldsClickListener implements android.view.View.OnClickListener {
    final MediaTagEditor owner;

    final BaseDialog dialog;

    ClearFieldsClickListener(MediaTagEditor editor, BaseDialog baseDialog) {
        owner = editor;
        dialog = baseDialog;
    }

    @Override
    public void onClick(View v) {
        for (EditText editText : (List<EditText>) dialog.findEditTexts()) {
            editText.setText("");
        }
    }

}
