/*
 * Runnable that calls the controller's editItem with a null item when it runs.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.ListItem;

class ClearHistoryRunnable implements Runnable {
   final BrowseController controller;

   ClearHistoryRunnable(final BrowseController fileManager) {
      this.controller = fileManager;
   }

   @Override
   public void run() {
      this.controller.editItem((ListItem) null);
   }
}
