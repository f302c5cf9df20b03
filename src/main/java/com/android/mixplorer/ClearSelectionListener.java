/*
 * Click handler that passes null to setAllowedPaths in place of the category filter sets
 * CategoryListener applies, then refreshes the listing.
 */
package com.android.mixplorer;

import android.view.View;

import java.util.Set;

class ClearSelectionListener implements View.OnClickListener {
   final BrowseController controller;

   ClearSelectionListener(final BrowseController browseController) {
      this.controller = browseController;
   }

   @Override
   public void onClick(final View v) {
      this.controller.activity.setAllowedPaths((Set) null);
      this.controller.refresh((String) null);
   }
}
