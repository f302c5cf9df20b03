/*
 * Reads the go-to dialog's number and schedules the jump. The RadioGroup is kept for GoToLineTask,
 * which checks it to choose between a character offset and a line.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.mixplorer.dialogs.BaseDialog;

class GoToLineClickListener implements View.OnClickListener {
   final RadioGroup group;
   final TextEditorActivity activity;

   GoToLineClickListener(TextEditorActivity paramTextEditorActivity, RadioGroup paramRadioGroup) {
      this.activity = paramTextEditorActivity;
      this.group = paramRadioGroup;
   }

   public void onClick(View paramView) {
      // The field holds a 1-based number, turned into a 0-based index; empty or non-numeric text
      // is ignored.
      final int i;
      try {
         // E.g. the text "12" gives 11.
         i = Integer.parseInt(((TextView) BaseDialog.findSiblingView(paramView,
                 1234)).getText().toString()) - 1;
      } catch (NumberFormatException e) {
         return;
      }
      // The jump runs 50 ms later on the activity's handler rather than inside the click.
      this.activity.handler.postDelayed(new GoToLineTask(this, i), 50L);
   }
}
