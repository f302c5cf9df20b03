/*
 * Closes the paste dialog and runs the pending copy or move operation into the folder captured
 * when the listener was built.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.BaseDialog;

/**
 * Pastes a waiting copy or move task into the folder shown when the task was picked.
 */
class PasteClick implements View.OnClickListener {
    final BrowseController owner;
    final int operationId;
    final String target;
    final BaseDialog dialog;

    PasteClick(final BrowseController owner, final int operationId, final String target, final BaseDialog dialog) {
        this.owner = owner;
        this.operationId = operationId;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog goes first, so it is gone before the operation starts.
        dialog.dismiss();
        // target was fixed at construction, so browsing elsewhere afterwards does not change where
        // the paste lands.
        owner.runOperation(operationId, target, null);
    }
}
