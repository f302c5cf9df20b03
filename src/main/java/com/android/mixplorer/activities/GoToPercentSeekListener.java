/*
 * Shows, while the go-to seek bar moves, the number its percentage stands for under the mode
 * checked in the RadioGroup.
 */
package com.android.mixplorer.activities;

import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

class GoToPercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    private TextView label;
    final TextEditorActivity activity;
    final RadioGroup group;

    GoToPercentSeekListener(TextEditorActivity paramTextEditorActivity, RadioGroup paramRadioGroup) {
        this.activity = paramTextEditorActivity;
        this.group = paramRadioGroup;
    }

    public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
        // The number field is looked up on the first change and cached.
        if (this.label == null)
            this.label = ((TextView) BaseDialog.findSiblingView(paramSeekBar, 1234));
        // Chars mode takes progress percent of stats.offset, the other mode progress percent of
        // stats.startPos; e.g. progress 25 with startPos 400 gives 100.
        float f = this.group.getCheckedRadioButtonId() == R.string.chars ? paramInt * this.activity.stats.offset / 100.0F : (long) (this.activity.stats.startPos * paramInt) / 100.0F;
        // The shown value never drops below 1, so progress 0 shows 1.
        this.label.setText("" + (int) Math.max(1.0F, f));
    }

    public void onStartTrackingTouch(SeekBar paramSeekBar) {
    }

    public void onStopTrackingTouch(SeekBar paramSeekBar) {
    }
}
