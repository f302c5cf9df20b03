/*
 * On click stops any running search and then ends search mode, in that order, through the
 * activity.
 */
package com.android.mixplorer.activities;

import android.view.View;

class PanelHideClickListener implements View.OnClickListener {
   final TextEditorActivity activity;

   PanelHideClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onClick(View paramView) {
      this.activity.stopSearch();
      this.activity.endSearch();
   }
}
