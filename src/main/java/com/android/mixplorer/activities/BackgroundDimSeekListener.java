/*
 * Drives the background-dim slider on the preference screen. While the user drags, it rewrites a
 * sibling label with the percentage. On release it stores the value under BACKGROUND_DIM in
 * customValues and applies it to the window's dim.
 */
package com.android.mixplorer.activities;

import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.dialogs.BaseDialog;

class BackgroundDimSeekListener implements SeekBar.OnSeekBarChangeListener {
     final PreferenceActivity activity;
     private TextView label;
     /**
      * Last progress seen. onStopTrackingTouch reads it here because that callback gets no
      * progress value.
      */
     private int progress;
     private String format;

     BackgroundDimSeekListener(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
        this.format = StringResources.getPlainString(R.string.background_dim);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        this.progress = i;
        // The label is looked up lazily on the first change and reused after that.
        if (this.label == null) {
            this.label = (TextView) BaseDialog.findSiblingView(seekBar, R.string.background_dim);
        }
        // Progress 40 is passed into the format string as the single argument "40%".
        this.label.setText(String.format(this.format, new Object[]{i + "%"}));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.customValues.set(ThemeKey.BACKGROUND_DIM.ordinal(), this.progress + "");
        // When ThemeManager.backgroundDim is 100, dimAmount is set to 0 and window flag 2 is
        // cleared, whatever the slider shows. Otherwise progress / 100 becomes dimAmount (40 gives
        // 0.4) and flag 2 is added.
        if (ThemeManager.backgroundDim == 100) {
            this.activity.getWindow().getAttributes().dimAmount = 0.0f;
            this.activity.getWindow().clearFlags(2);
            return;
        }
        this.activity.getWindow().getAttributes().dimAmount = ((float) this.progress) / 100.0f;
        this.activity.getWindow().addFlags(2);
    }
}
