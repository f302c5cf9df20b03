/*
 * Deferred handling of a chosen ListItem: an item whose second extra is set is edited through the
 * controller, and any other item is opened.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.ListItem;

class OpenItemRunnable implements Runnable {
   final BrowseController controller;
   final ListItem         item;

   OpenItemRunnable(final BrowseController browseController,
              final ListItem listItem) {
      this.controller = browseController;
      this.item = listItem;
   }

   @Override
   public void run() {
      if (this.item.getExtra(1) != null)
         this.controller.editItem(this.item);
      else
         this.controller.openItem(this.item);
   }
}
