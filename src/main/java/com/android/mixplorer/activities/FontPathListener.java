/*
 * Copies the editor font path text into the activity's custom skin values after every edit.
 */
package com.android.mixplorer.activities;

import android.text.Editable;
import android.text.TextWatcher;

import com.android.mixplorer.menu.ThemeKey;

/**
 * Keeps the editor font path typed in the customize dialog in the skin values, at the slot given
 * by the key ordinal.
 */
class FontPathListener implements TextWatcher {
    final PreferenceActivity activity;

    FontPathListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every change, so the slot always holds the whole current text; List.set needs
        // the list to have an entry at this ordinal already.
        this.activity.customValues.set(ThemeKey.EDITOR_FONT_PATH.ordinal(), editable.toString());
    }
}
