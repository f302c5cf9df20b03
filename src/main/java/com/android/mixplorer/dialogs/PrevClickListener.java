/*
 * Steps a HashFragment to the previous entry, wrapping from the first to the last: with 3 entries,
 * index 0 becomes 2.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

class PrevClickListener implements View.OnClickListener {
    final HashFragment dialog;

    PrevClickListener(HashFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.index--;
        if (dialog.index < 0) {
            dialog.index = dialog.files.size() - 1;
        }
        dialog.updateCloseButton();
    }
}
