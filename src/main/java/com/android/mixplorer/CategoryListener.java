/*
 * Applies a file category filter when a row is picked: the row's sort key, 0 to 5, selects one of
 * six FileTypes filter sets, which is handed to the controller's activity before the listing is
 * refreshed.
 */
package com.android.mixplorer;

import android.view.View;

import java.util.List;

import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;

class CategoryListener extends ItemClickListener {
   final BrowseController controller;
   final List             items;

   CategoryListener(final BrowseController browseController, final List list) {
      this.controller = browseController;
      this.items = list;
   }

   @Override
   public void onItemClick(final View view, final int which) {
      // items is indexed by the clicked position, so it must be the same list, in the same order,
      // as the rows shown.
      final int type = ((ListItem) this.items
                 .get(which)).getSortKey();
      switch (type) {
         case 0x0:
            this.controller.activity.setAllowedPaths(
                       FileTypes.FIRST_FILTER);
            break;
         case 0x1:
            this.controller.activity.setAllowedPaths(
                       FileTypes.SECOND_FILTER);
            break;
         case 0x2:
            this.controller.activity.setAllowedPaths(
                       FileTypes.THIRD_FILTER);
            break;
         case 0x3:
            this.controller.activity.setAllowedPaths(
                       FileTypes.FOURTH_FILTER);
            break;
         case 0x4:
            this.controller.activity.setAllowedPaths(
                       FileTypes.FIFTH_FILTER);
            break;
         case 0x5:
            this.controller.activity.setAllowedPaths(
                       FileTypes.SIXTH_FILTER);
            break;
         // Any other key leaves the current filter in place, but the refresh below still runs.
         default:
            break;
      }
      this.controller.refresh((String) null);
   }
}
