/*
 * Writes the checkbox state as the string "true" or "false" into the BOLD_GRID_PRIMARY_TEXT slot
 * of the activity's customValues, which is indexed by the key's ordinal.
 */
package com.android.mixplorer.activities;

import android.widget.CompoundButton;

import com.android.mixplorer.menu.ThemeKey;

class BoldGridCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreferenceActivity activity;

     BoldGridCheckListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.activity.customValues.set(ThemeKey.BOLD_GRID_PRIMARY_TEXT.ordinal(), String.valueOf(z));
    }
}
