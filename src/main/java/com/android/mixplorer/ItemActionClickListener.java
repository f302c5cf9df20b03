/*
 * Click handler for a view inside a row: the view's tag holds the row's adapter position as
 * decimal text, which is parsed to fetch the ListItem passed to the controller's onItemAction.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.dialogs.ListItem;

class ItemActionClickListener implements View.OnClickListener {
   final BrowseController controller;
   final ItemAdapter adapter;

   ItemActionClickListener(final BrowseController browseController, final ItemAdapter adapter) {
      this.controller = browseController;
      this.adapter = adapter;
   }

   @Override
   public void onClick(final View v) {
      final String tag = v.getTag().toString();
      // A tag that is not a decimal integer throws NumberFormatException here.
      final int position = Integer.parseInt(tag);
      final ListItem item = (ListItem) this.adapter.getItem(position);
      this.controller.onItemAction(item);
   }
}
