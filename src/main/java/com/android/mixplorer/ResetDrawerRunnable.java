/*
 * Clears history in three places when run: the stored HISTORY entries in the menu settings,
 * selected by the enum's ordinal, the controller's in-memory list, and the drawer list, whose
 * adapter is removed.
 */
package com.android.mixplorer;

import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.menu.MenuType;

class ResetDrawerRunnable implements Runnable {
   final BrowseController controller;

   ResetDrawerRunnable(final BrowseController browseController) {
      this.controller = browseController;
   }

   @Override
   public void run() {
      AppImpl.settings.clearParent(MenuType.HISTORY.ordinal());
      this.controller.historyItems.clear();
      final MiDraggableListView drawerList = (MiDraggableListView) this.controller.activity
                 .findViewById(R.id.drawer_list);
      drawerList.setAdapter(null);
   }
}
