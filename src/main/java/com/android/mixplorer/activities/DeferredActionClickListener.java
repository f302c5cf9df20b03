/*
 * Handles a button click that either closes the editor or reloads it at a stored position. The
 * finish flag, the offset and the ActionType are fixed in the constructor, and onClick reads only
 * these to call back into TextEditorActivity.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.ActionType;

class DeferredActionClickListener implements View.OnClickListener {
   final ActionType action;
   final TextEditorActivity activity;
   final boolean finish;
   final long offset;

   DeferredActionClickListener(TextEditorActivity paramTextEditorActivity, boolean paramBoolean, long paramLong, ActionType paramActionType) {
      this.activity = paramTextEditorActivity;
      this.finish = paramBoolean;
      this.offset = paramLong;
      this.action = paramActionType;
   }

   public void onClick(View paramView) {
      // When finish is set the activity closes, and offset and action are ignored.
      if (this.finish) {
         this.activity.finish();
         return;
      }
      this.activity.reloadAt(this.offset, this.action);
   }
}
