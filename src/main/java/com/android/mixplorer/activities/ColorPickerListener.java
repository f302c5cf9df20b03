/*
 * Keeps the hex text field next to the color wheel in step with the wheel. Each color change marks
 * the activity as modified and writes the wheel's current color as hex into that field.
 */
package com.android.mixplorer.activities;

import android.widget.EditText;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.OnColorChangedListener;
import com.android.miwidgets.ColorWheelView;

 class ColorPickerListener implements OnColorChangedListener {
     final PreferenceActivity activity;
     final ColorWheelView picker;

     ColorPickerListener(PreferenceActivity preferenceActivity, ColorWheelView colorPicker) {
        this.activity = preferenceActivity;
        this.picker = colorPicker;
    }

    @Override
    public void onColorChanged(int i) {
        this.activity.isModified = true;
        ((EditText) BaseDialog.findSiblingView(this.picker, R.string.color)).setText(FileUtils.colorToHex(this.picker.getColor(), false, false));
    }
}
