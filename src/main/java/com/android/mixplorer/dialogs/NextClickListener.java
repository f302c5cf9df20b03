/*
 * Steps a HashFragment to the next entry, wrapping from the last to the first: with 3 entries,
 * index 2 becomes 0.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final HashFragment dialog;

    NextClickListener(HashFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.index++;
        if (dialog.index >= dialog.files.size()) {
            dialog.index = 0;
        }
        dialog.updateCloseButton();
    }
}
