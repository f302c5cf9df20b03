/*
 * Fans each editor refresh out to the activity: the buttons update at once, then highlight, search
 * and syntax refresh are scheduled, in that order.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.ChangeListener;

class EditorChangeListener implements ChangeListener {
   final TextEditorActivity activity;

   EditorChangeListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   @Override
   public void onRefresh() {
      this.activity.updateButtons();
      this.activity.scheduleHighlight();
      this.activity.scheduleSearch();
      this.activity.scheduleSyntaxRefresh();
   }
}
