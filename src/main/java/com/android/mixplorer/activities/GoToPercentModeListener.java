/*
 * Resets the go-to dialog when the chars/lines choice changes: the seek bar goes to the activity's
 * lineOffset and the number field shows that percentage of the total for the newly checked mode.
 */
package com.android.mixplorer.activities;

import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

class GoToPercentModeListener implements RadioGroup.OnCheckedChangeListener {
   final TextEditorActivity activity;

   GoToPercentModeListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onCheckedChanged(RadioGroup paramRadioGroup, int paramInt) {
      try {
         ((SeekBar) BaseDialog.findSiblingView(paramRadioGroup, R.string.enter_key)).setProgress(this.activity.lineOffset);
         TextView localTextView = (TextView) BaseDialog.findSiblingView(paramRadioGroup, 1234);
         if (localTextView != null) {
            // Chars mode scales stats.offset, the other mode stats.startPos, floored at 1; e.g.
            // lineOffset 50 with stats.offset 2000 shows 1000.
            localTextView.setText("" + (int) Math.max(1.0F, paramInt == R.string.chars ? this.activity.lineOffset * this.activity.stats.offset / 100.0F : this.activity.lineOffset * this.activity.stats.startPos / 100.0F));
         }
         // Any exception, such as one from a null stats, ends the update silently.
         return;
      } catch (Exception localException) {
      }
   }
}
