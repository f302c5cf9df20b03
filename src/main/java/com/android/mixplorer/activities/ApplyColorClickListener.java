/*
 * Confirms the color dialog. It reads the hex color and alpha typed next to the color wheel and
 * combines them. The result goes as a hex string into the activity's customValues slot for the
 * theme key, the key's color icon is repainted, and the dialog closes.
 */
package com.android.mixplorer.activities;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.ColorWheelView;

 class ApplyColorClickListener implements View.OnClickListener {
    final PreferenceActivity activity;
    final MessageDialog dialog;
    
    final TextView view;
    
    final ThemeKey key;
    
    final ColorWheelView picker;

     ApplyColorClickListener(PreferenceActivity preferenceActivity, ColorWheelView colorPicker, ThemeKey themeKey, TextView textView, MessageDialog messageDialog) {
        this.activity = preferenceActivity;
        this.picker = colorPicker;
        this.key = themeKey;
        this.view = textView;
        this.dialog = messageDialog;
    }

    @Override
	public void onClick(View view) {
        try {
            EditText editText = (EditText) BaseDialog.findSiblingView(this.picker, R.string.color);
            EditText editText2 = (EditText) BaseDialog.findSiblingView(this.picker, R.string.alpha);
            // The color field holds hex digits without the leading '#', which is added here. Both
            // parseColor and parseInt throw on bad input, and the catch below turns that into a
            // failure toast.
            int color = FileUtils.applyAlpha(Color.parseColor("#" + editText.getText().toString()), Integer.parseInt(editText2.getText().toString()));
            // customValues is indexed by ThemeKey ordinal, so each key has one fixed slot.
            this.activity.customValues.set(this.key.ordinal(), FileUtils.colorToHex(color, true, true));
            this.activity.setColorIcon(this.view, color);
            this.dialog.dismiss();
        } catch (Exception e) {
            FileUtils.showToast(this.activity, Integer.valueOf(R.string.failed));
        }
    }
}
