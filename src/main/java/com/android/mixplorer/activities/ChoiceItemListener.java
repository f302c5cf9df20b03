/*
 * Handles the three entries of the nested choice dialog opened by ShowChoiceDialogListener.
 * Position 0 opens a fixed web page, 1 opens the customize dialog with the current skin list, and
 * 2 imports a theme from the clipboard text.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.options.FileUtils;

class ChoiceItemListener extends ItemClickListener {
    final ListDialog dialog;

    
    final ShowChoiceDialogListener outer;

     ChoiceItemListener(ShowChoiceDialogListener showChoiceDialogListener, ListDialog listDialog) {
        this.outer = showChoiceDialogListener;
        this.dialog = listDialog;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The outer dialog is dismissed first for every position, including positions with no case
        // below.
        this.outer.dialog.dismiss();
        switch (position) {
            case 0:
                this.outer.activity.openUrl("https://files.example/folder-2");
                this.dialog.dismiss();
                return;
            case 1:
                this.outer.activity.showCustomizeDialog(null, AppImpl.appSettings.getSkinList());
                this.dialog.dismiss();
                return;
            case 2:
                // The inner dialog closes only when the import reports success, so a failed
                // clipboard import leaves it open.
                if (this.outer.activity.importFromClipboard(null, FileUtils.getClipboardText())) {
                    this.dialog.dismiss();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
