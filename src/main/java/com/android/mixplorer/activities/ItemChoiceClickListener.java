/*
 * Works like ChoiceClickListener but closes the activity's themesDialog. Tag 0 gives a failure
 * toast. Any other tag indexes choices and sends that row's first extra to
 * PackageUtils.uninstallPackage.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

class ItemChoiceClickListener implements View.OnClickListener {
     final PreferenceActivity activity;

     
     final ListItem[] choices;

     ItemChoiceClickListener(PreferenceActivity preferenceActivity, ListItem[] listItemArr) {
        this.activity = preferenceActivity;
        this.choices = listItemArr;
    }

    @Override
    public void onClick(View view) {
        int parseInt = Integer.parseInt(view.getTag().toString());
        if (parseInt == 0) {
            FileUtils.showToast(Integer.valueOf(R.string.failed));
            return;
        }
        PackageUtils.uninstallPackage((String) this.choices[parseInt].getExtra(0));
        // This dismisses the activity's themesDialog field, so that field must be set before this
        // listener fires.
        this.activity.themesDialog.dismiss();
    }
}
