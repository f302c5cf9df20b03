/*
 * Item click handler that moves the controller's pager to the page matching the clicked position,
 * then refreshes the listing.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.ItemClickListener;

class ListItemClickListener extends ItemClickListener {
   final BrowseController controller;

   ListItemClickListener(final BrowseController browseController) {
      this.controller = browseController;
   }

   @Override
   public void onItemClick(final View v, final int position) {
      // The position is used as the page index, so the list rows must be in page order.
      this.controller.getPager().setPage(position, false);
      this.controller.refresh((String) null);
   }
}
