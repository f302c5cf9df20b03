/*
 * Reacts to the drawer list's drag lifecycle. onBegin pauses the controller, locks the pager's
 * touch handling and marks dragging; onEnd and onCancel resume the controller and unlock the
 * pager, so each drag that begins must finish through one of them or the pager stays locked.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.miwidgets.TouchCallback;
import com.android.miwidgets.MiDraggableListView;

class DraggableCallback implements TouchCallback {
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
   public void onCancel() {
      this.controller.drawerOpen = false;
      this.controller.resume();
      this.controller.getPager().unlockTouch();
   }

   @Override
   public void onProgress(final float percentOpen) {
   }

   @Override
   public void onEnd() {
      this.controller.setDragging(false);
      this.controller.resume();
      this.controller.getPager().unlockTouch();
      // History is reloaded only when the drawer shows history and the controller has marked it
      // dirty; the drawer view is updated either way.
      if (AppImpl.appSettings.getDrawerMode() == BookmarkMode.HISTORY
                 && this.controller.historyDirty)
         this.controller.loadHistory(this.drawerList);
      this.controller.updateDrawer(this.drawer);
   }

   @Override
   public void onBegin() {
      this.controller.pause();
      this.controller.getPager().lockTouch();
      this.controller.setDragging(true);
   }
}
