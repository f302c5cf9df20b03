/*
 * Resets one theme color. Its customValues slot is set to an empty string, and the row's icon is
 * repainted with ThemeManager's color for the key, with "#000000" as the second argument.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.TextView;

import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

 class ResetColorClickListener implements View.OnClickListener {
     final TextView view;
     final PreferenceActivity activity;
     final ThemeKey key;
     
     ResetColorClickListener(PreferenceActivity preferenceActivity, ThemeKey themeKey, TextView textView) {
        this.activity = preferenceActivity;
        this.key = themeKey;
        this.view = textView;
    }

    @Override
    public void onClick(View view) {
        this.activity.customValues.set(this.key.ordinal(), "");
        this.activity.setColorIcon(this.view, ThemeManager.getColor(this.key, "#000000"));
    }
}
