/*
 * Mirrors the font-size seek bar's value into its label while the bar moves.
 */
package com.android.mixplorer.activities;

import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

/** @noinspection ALL */
class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    private TextView label;
    final TextEditorActivity activity;

    FontSizeSeekListener(TextEditorActivity paramTextEditorActivity) {
        this.activity = paramTextEditorActivity;
    }

    public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
        // The label is looked up once, on the first progress change, and cached for later calls.
        if (this.label == null)
            this.label = ((TextView) BaseDialog.findSiblingView(paramSeekBar, R.string.font_size));
        // The raw progress is shown, e.g. progress 14 shows "14", the same value
        // FontSizeApplyClickListener applies.
        this.label.setText("" + paramInt);
    }

    /**
     * Touch start and stop need no handling.
     */
    public void onStartTrackingTouch(SeekBar paramSeekBar) {
    }

    public void onStopTrackingTouch(SeekBar paramSeekBar) {
    }
}
