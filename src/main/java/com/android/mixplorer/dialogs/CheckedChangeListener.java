package com.android.mixplorer.dialogs;

import android.widget.CompoundButton;

/**
 * Every check change is forwarded to PermissionDialog.access$000 with the owning dialog.
 */
class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final PermissionDialog dialog;

    CheckedChangeListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PermissionDialog.access$000(this.dialog);
    }
}
