/*
 * Stores the switch state as "true" or "false" in the LOLLIPOP_MENU_STYLE slot of customValues, at
 * the key's ordinal, each time the user toggles it.
 */
package com.android.mixplorer.activities;

import android.widget.CompoundButton;

import com.android.mixplorer.menu.ThemeKey;

class LollipopMenuCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreferenceActivity activity;

     LollipopMenuCheckListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.activity.customValues.set(ThemeKey.LOLLIPOP_MENU_STYLE.ordinal(), String.valueOf(z));
    }
}
