/*
 * On click stops any running search, then ends search mode through the activity, in that order.
 */
package com.android.mixplorer.activities;

import android.view.View;

class PanelToggleClickListener implements View.OnClickListener {
   final TextEditorActivity activity;

   PanelToggleClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onClick(View paramView) {
      this.activity.stopSearch();
      this.activity.endSearch();
   }
}
