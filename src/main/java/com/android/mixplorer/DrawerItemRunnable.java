/*
 * Deferred part of a drawer tap: opens the path held in the item's first extra, and does nothing
 * for a null item.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.ListItem;

class DrawerItemRunnable implements Runnable {
   final DrawerItemClickListener listener;
   final ListItem         item;

   DrawerItemRunnable(final DrawerItemClickListener drawerItemClickListener,
              final ListItem listItem) {
      this.listener = drawerItemClickListener;
      this.item = listItem;
   }

   @Override
   public void run() {
      if (this.item != null)
         this.listener.controller.openPath((String) this.item.getExtra(0));
   }
}
