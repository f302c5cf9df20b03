/*
 * Confirms a rename. The name field must pass checkNotEmpty unless regex or auto-rename is chosen.
 * It maps the radio choice to a RenameMode and stores the mode ordinal, plus the processed regex
 * when regex is chosen. It creates a RENAME operation for the file set, posts it to run 50 ms
 * later and dismisses the dialog.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.options.RenameMode;

import java.util.Properties;
import java.util.Set;

class RenameClick implements View.OnClickListener {
    final RadioGroup radioGroup;
    final Set files;
    final MessageDialog dialog;
    final BrowseController owner;

    RenameClick(final BrowseController owner, final RadioGroup radioGroup, final Set files, final MessageDialog dialog) {
        this.owner = owner;
        this.radioGroup = radioGroup;
        this.files = files;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_name);
        // The || short-circuits, so checkNotEmpty is not called for regex or auto-rename. The
        // other modes continue only when it returns false.
        if (radioGroup.getCheckedRadioButtonId() == R.string.regex
                || radioGroup.getCheckedRadioButtonId() == R.string.auto_rename
                || !BaseDialog.checkNotEmpty(owner.activity, editText, R.string.enter_name)) {
            // In regex and auto-rename modes the name may be empty and is passed on as is.
            String name = editText.getText().toString();
            EditText regexEditText = (EditText) BaseDialog.findSiblingView(view, R.string.regex);
            Properties properties = new Properties();
            RenameMode mode;
            // The default case maps the name button, and any unmatched id, to NAME.
            switch (radioGroup.getCheckedRadioButtonId()) {
            case R.string.extension:
                mode = RenameMode.EXTENSION;
                break;

            case R.string.full_name:
                mode = RenameMode.FULL_NAME;
                break;

            case R.string.regex:
                mode = RenameMode.REGEX;
                properties.put(RenameMode.REGEX_KEY,
                        AppImpl.settings.encryptSecret(regexEditText.getText().toString(), true));
                break;

            case R.string.auto_rename:
                mode = RenameMode.AUTO_RENAME;
                break;

            default:
                mode = RenameMode.NAME;
                break;
            }

            // Stored as an ordinal, so the receiver depends on RenameMode's order.
            properties.put(RenameMode.MODE_KEY, String.valueOf(mode.ordinal()));
            int operationId = owner.createOperation(files, OperationType.RENAME);
            // Posted with a delay, so runOperation starts at least 50 ms later, after the dismiss
            // below has already run in this click.
            this.owner.getCurrentList().handler
                    .postDelayed(new RenameRunnable2(this, operationId, name, properties), 50L);
            dialog.dismiss();
        }
    }
}
