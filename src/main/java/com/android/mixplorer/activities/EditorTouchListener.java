/*
 * Makes the editor editable on the first finger lift while it is not yet editable.
 */
package com.android.mixplorer.activities;

import android.view.MotionEvent;
import android.view.View;

class EditorTouchListener implements View.OnTouchListener {
   final TextEditorActivity activity;

   EditorTouchListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
      // Action 1 is MotionEvent.ACTION_UP, so the switch happens on release, not on press.
      if ((paramMotionEvent.getAction() == 1) && (!this.activity.editable)) {
         this.activity.setEditable(this.activity.editor, true);
      }
      // Returning false leaves the event unconsumed, so the editor still handles the touch itself.
      return false;
   }
}
