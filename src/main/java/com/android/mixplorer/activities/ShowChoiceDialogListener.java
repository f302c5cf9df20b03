/*
 * Opens a three-entry choice list (web, new and clipboard) whose clicks go to ChoiceItemListener.
 * The dialog passed in here is the one ChoiceItemListener dismisses on every click.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.dialogs.ListDialog;

 class ShowChoiceDialogListener implements View.OnClickListener {
     final PreferenceActivity activity;
     final ListDialog dialog;

     ShowChoiceDialogListener(PreferenceActivity preferenceActivity, ListDialog listDialog) {
        this.activity = preferenceActivity;
        this.dialog = listDialog;
    }

    @Override
    public void onClick(View view) {
        ListDialog listDialog = new ListDialog(this.activity, StringResources.getPlainString(R.string.choose), null);
        // Dismiss-on-click is off, so the inner list closes only where ChoiceItemListener calls
        // dismiss. A failed clipboard import therefore leaves it open.
        listDialog.setItems(new String[]{StringResources.getPlainString(R.string.web), StringResources.getPlainString(R.string.new1), StringResources.getPlainString(R.string.clipboard)},new ChoiceItemListener(this, listDialog)).setDismissOnClick(false).setKeepOpen(true).setCancelVisible(false).show();
    }
}
