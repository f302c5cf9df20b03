/*
 * Opens the color picker for a color row. The row's text is the theme key name and is passed to
 * ThemeKey.fromName. The row's current color is read from the ShapeDrawable it shows as its left
 * compound drawable.
 */
package com.android.mixplorer.activities;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import com.android.mixplorer.menu.ThemeKey;

 class ColorTextClickListener implements View.OnClickListener {
    final PreferenceActivity activity;

    ColorTextClickListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    @Override
    public void onClick(View view) {
        String charSequence = ((TextView) view).getText().toString();
        // Index 0 of getCompoundDrawables is the left slot. The cast fails if that drawable is not
        // a ShapeDrawable.
        int color = ((ShapeDrawable) ((TextView) view).getCompoundDrawables()[0]).getPaint().getColor();
        this.activity.showColorPicker((TextView) view, color, ThemeKey.fromName(charSequence));
    }
}
