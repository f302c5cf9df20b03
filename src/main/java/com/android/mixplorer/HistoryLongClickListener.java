/*
 * Long-press companion to HistoryClickListener: shows a toast naming what a click does in the same
 * mode, clear for HISTORY and add storage otherwise.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

class HistoryLongClickListener implements View.OnLongClickListener {
   final BrowseController controller;
   final BookmarkMode mode;

   HistoryLongClickListener(final BrowseController browseController, final BookmarkMode bookmarkMode) {
      this.controller = browseController;
      this.mode = bookmarkMode;
   }

   @Override
   public boolean onLongClick(final View v) {
      final int msgId = this.mode == BookmarkMode.HISTORY ? R.string.clear
                 : R.string.add_storage;
      final String tooltip = StringResources.getPlainString(msgId);
      FileUtils.showToast(this.controller.activity, tooltip);
      // Returning true consumes the long press, so no click follows it.
      return true;
   }
}
