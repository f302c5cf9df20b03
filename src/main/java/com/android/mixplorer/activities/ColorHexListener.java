/*
 * Keeps a color wheel in step with a hex text field: each edit that leaves exactly six characters
 * is parsed as #RRGGBB, pushed to the wheel, and the wheel is redrawn.
 */
package com.android.mixplorer.activities;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.android.miwidgets.ColorWheelView;
import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class ColorHexListener implements TextWatcher {
    final PreferenceActivity activity;
    final ColorWheelView colorView;

    ColorHexListener(PreferenceActivity activity, ColorWheelView colorView) {
        this.activity = activity;
        this.colorView = colorView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // The activity's isModified flag makes the listener skip one change: when it is set, it is
        // cleared and that edit is ignored.
        if (this.activity.isModified) {
            this.activity.isModified = false;
            return;
        }
        try {
            // Text of any other length is ignored, e.g. "fff" leaves the wheel as it is, while
            // "ff8800" is applied as #ff8800.
            if (!TextUtils.isEmpty(charSequence) && charSequence.toString().length() == 6) {
                this.colorView.setColor(Color.parseColor("#" + charSequence.toString()));
                this.colorView.invalidate();
            }
        } catch (Exception e) {
            // Six characters that are not hex make Color.parseColor throw, so the wheel keeps its
            // color and a failure toast is shown.
            FileUtils.showToast(this.activity, Integer.valueOf(R.string.failed));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
