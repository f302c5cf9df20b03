/*
 * Long-press handler that does nothing and returns false, leaving the long press unconsumed.
 */
package com.android.mixplorer;

import android.view.View;

class HeaderLongClickListener implements View.OnLongClickListener {
   final BrowseController controller;

   HeaderLongClickListener(final BrowseController browseController) {
      this.controller = browseController;
   }

   @Override
   public boolean onLongClick(final View v) {
      return false;
   }
}
