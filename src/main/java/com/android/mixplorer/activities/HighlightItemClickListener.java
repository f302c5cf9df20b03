/*
 * Sets the highlight mode from a tapped list item and saves it.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.util.HighlightType;

class HighlightItemClickListener extends ItemClickListener {
   final TextEditorActivity activity;

   HighlightItemClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   @Override
   public void onItemClick(View paramView, int paramInt) {
      // The position indexes HighlightType.values(), so the list order must match the enum's
      // declaration order.
      this.activity.highlightMode = HighlightType.values()[paramInt];
      this.activity.saveSettings();
      if (this.activity.highlightMode != HighlightType.NONE) {
         this.activity.scheduleSyntaxRefresh();
         return;
      }
      // Choosing NONE clears spans 100 ms later through HighlightRefreshTask instead of scheduling
      // a syntax refresh.
      this.activity.editor.postDelayed(new HighlightRefreshTask(this), 100L);
   }
}
