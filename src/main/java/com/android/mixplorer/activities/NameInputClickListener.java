/*
 * Confirms the save-theme dialog. It checks the name field, then the author field, and stores the
 * author in customValues slot 99. It then saves customValues under the entered name and closes the
 * dialog.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.EditText;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.MessageDialog;

class NameInputClickListener implements View.OnClickListener {
     final PreferenceActivity activity;
     final MessageDialog dialog;

     NameInputClickListener(PreferenceActivity preferenceActivity, MessageDialog messageDialog) {
        this.activity = preferenceActivity;
        this.dialog = messageDialog;
    }

    @Override
    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_name);
        // Both checkNotEmpty calls are negated, so the save goes ahead only when both return
        // false. The name is checked before the author.
        if (!BaseDialog.checkNotEmpty(this.activity, editText, R.string.enter_name)) {
            EditText editText2 = (EditText) BaseDialog.findSiblingView(view, R.string.author);
            if (!BaseDialog.checkNotEmpty(this.activity, editText2, R.string.author)) {
                // The author is written into customValues before saving, so it is saved along with
                // the theme values.
                this.activity.customValues.set(99, editText2.getText().toString());
                this.activity.saveCustomTheme(editText.getText().toString(), this.activity.customValues);
                this.dialog.dismiss();
            }
        }
    }
}
