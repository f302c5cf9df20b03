package com.android.mixplorer;

import android.view.View;

import com.android.miwidgets.DrawerListener;
import com.android.miwidgets.MiDraggableListView;

/**
 * Pauses browser and pager while the drawer is dragged and resumes them when it settles.
 */
class DraggableCallback implements DrawerListener {
   final BrowseController controller;
   final MiDraggableListView    drawerList;
   final View                   drawer;

   DraggableCallback(final BrowseController browseController,
              final MiDraggableListView drawerList, final View drawer) {
      this.controller = browseController;
      this.drawerList = drawerList;
      this.drawer = drawer;
   }

   @Override
   public void onClosed() {
      // Only closing clears drawerOpen; opening leaves the flag as it was.
      this.controller.drawerOpen = false;
      this.controller.resume();
      this.controller.getPager().resume();
   }

   @Override
   public void onSlide(final float percentOpen) {
   }

   @Override
   public void onOpened() {
      this.controller.setDragging(false);
      this.controller.resume();
      this.controller.getPager().resume();
      // History is reloaded only in history mode and only when marked stale.
      if (AppImpl.appSettings.getDrawerMode() == BookmarkMode.HISTORY
                 && this.controller.historyDirty)
         this.controller.loadHistory(this.drawerList);
      this.controller.updateDrawer(this.drawer);
   }

   /**
    * Paused before dragging starts so content does not update under the moving drawer.
    */
   @Override
   public void onDragStart() {
      this.controller.pause();
      this.controller.getPager().pause();
      this.controller.setDragging(true);
   }
}
