/*
 * Click handler whose job depends on the mode fixed at construction: in HISTORY mode it clears
 * history and resets the count label to "0"; in any other mode it asks the controller to add
 * storage.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.TextView;

class HistoryClickListener implements View.OnClickListener {
   final BrowseController controller;
   final BookmarkMode mode;
   final TextView countView;

   HistoryClickListener(final BrowseController browseController, final BookmarkMode bookmarkMode, final TextView textView) {
      this.controller = browseController;
      this.mode = bookmarkMode;
      this.countView = textView;
   }

   @Override
   public void onClick(final View v) {
      if (this.mode == BookmarkMode.HISTORY) {
         this.controller.clearHistory();
         this.countView.setText("0");
      } else {
         this.controller.addStorage();
      }
   }
}
