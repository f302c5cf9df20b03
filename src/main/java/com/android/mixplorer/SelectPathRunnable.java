/*
 * Runnable that calls the controller's selectPath for the given list view and path when it runs.
 */
package com.android.mixplorer;

import com.android.miwidgets.FileListView;

class SelectPathRunnable implements Runnable {
   final BrowseController controller;
   final FileListView     listView;
   final String           path;

   SelectPathRunnable(final BrowseController browseController,
              final FileListView listView, final String path) {
      this.controller = browseController;
      this.listView = listView;
      this.path = path;
   }

   @Override
   public void run() {
      this.controller.selectPath(this.listView, this.path);
   }
}
