/*
 * Reacts to a dialog closing by reloading the editor at a stored offset with a stored ActionType,
 * but only when the activity's save button is disabled at that moment.
 */
package com.android.mixplorer.activities;

import android.content.DialogInterface;

import com.android.miwidgets.ActionType;

/** @noinspection ALL */
class DismissRetryListener implements DialogInterface.OnDismissListener {
    final ActionType action;
    final TextEditorActivity activity;
    final long offset;

    DismissRetryListener(TextEditorActivity paramTextEditorActivity, long paramLong, ActionType paramActionType) {
        this.activity = paramTextEditorActivity;
        this.offset = paramLong;
        this.action = paramActionType;
    }

    public void onDismiss(DialogInterface paramDialogInterface) {
        // An enabled save button leaves the editor as it is, with no reload.
        if (!this.activity.saveButton.isEnabled())
            this.activity.reloadAt(this.offset, this.action);
    }
}
