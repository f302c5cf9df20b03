/*
 * Handles a button in a list dialog whose view tag holds a row index. Row 0 only shows a failure
 * toast. Any other row passes its first extra, as a String, to PackageUtils.uninstallPackage and
 * closes the dialog.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

class ChoiceClickListener implements View.OnClickListener {
    
    final ListItem[] choices;
    final ListDialog dialog;
    final PreferenceActivity activity;

     ChoiceClickListener(PreferenceActivity preferenceActivity, ListItem[] listItemArr, ListDialog listDialog) {
        this.activity = preferenceActivity;
        this.choices = listItemArr;
        this.dialog = listDialog;
    }

    @Override
    public void onClick(View view) {
        // The tag must parse as an int within the bounds of choices; otherwise parseInt or the
        // array access throws.
        int parseInt = Integer.parseInt(view.getTag().toString());
        if (parseInt == 0) {
            FileUtils.showToast(Integer.valueOf(R.string.failed));
            return;
        }
        PackageUtils.uninstallPackage((String) this.choices[parseInt].getExtra(0));
        this.dialog.dismiss();
    }
}
