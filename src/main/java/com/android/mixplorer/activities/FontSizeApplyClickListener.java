/*
 * Passes the font-size dialog's seek bar progress, found as a sibling by the enter_key id,
 * straight to setFontSize, so the progress value is the size applied.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.SeekBar;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

class FontSizeApplyClickListener implements View.OnClickListener {
   final TextEditorActivity activity;

   FontSizeApplyClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onClick(View paramView) {
      activity.setFontSize(((SeekBar) BaseDialog.findSiblingView(paramView, R.string.enter_key)).getProgress());
   }
}
