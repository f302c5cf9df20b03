/*
 * When the HashFragment dialog is dismissed, this interrupts its hash and size threads through
 * updateButtonSeparator.
 */
package com.android.mixplorer.dialogs;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final HashFragment dialog;

    DismissListener(HashFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.updateButtonSeparator();
    }
}
