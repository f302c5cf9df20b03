/*
 * Copies the path shown in a HashFragment's location row to the clipboard when that row is tapped,
 * then confirms with a toast.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class CopyTextClickListener implements View.OnClickListener {
    final HashFragment dialog;

    CopyTextClickListener(HashFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        FileUtils.copyToClipboard(dialog.locationView.getText());
        FileUtils.showToast(dialog.getContext(), R.string.text_copied);
    }
}
