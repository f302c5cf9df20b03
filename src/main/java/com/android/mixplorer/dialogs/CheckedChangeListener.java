/*
 * Listener bound to one PermissionDialog at construction. The isChecked argument is not passed on,
 * so updateFlagsText works only from the dialog's own state.
 */
package com.android.mixplorer.dialogs;

import android.widget.CompoundButton;

/**
 * Every check change updates the owning dialog's permission text.
 */
class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final PermissionDialog dialog;

    CheckedChangeListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.dialog.updateFlagsText();
    }
}
