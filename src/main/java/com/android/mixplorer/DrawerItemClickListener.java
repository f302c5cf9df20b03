/*
 * Handles taps on drawer rows: it reads the tapped item, asks the drawer to animate, and posts a
 * DrawerItemRunnable on the controller's handler 400 ms later to open that item's path.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.dialogs.ListItem;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
   final BrowseController          controller;
   final MiDraggableListView drawerList;

   DrawerItemClickListener(final BrowseController browseController,
              final MiDraggableListView drawerList) {
      this.controller = browseController;
      this.drawerList = drawerList;
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View view,
              final int position, final long id) {
      // An empty adapter yields a null item, which DrawerItemRunnable then ignores.
      final ListItem item = this.drawerList.getAdapter().getCount() > 0
                 ? (ListItem) this.drawerList.getAdapter().getItem(position)
                 : null;
      this.controller.drawer.animateToState(true, false);
      this.controller.handler
                 .postDelayed(new DrawerItemRunnable(this, item), 400L);
   }
}
