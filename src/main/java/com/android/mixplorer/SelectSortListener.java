/*
 * Applies an archive character set picked from a list: the chosen entry's charset is saved in
 * settings, the file system registered for source is removed from FileSystemRegistry, and the
 * listing is refreshed.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.util.EncodingList;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.dialogs.ItemClickListener;

class SelectSortListener extends ItemClickListener {
   final BrowseController controller;
   final String           source;

   SelectSortListener(final BrowseController browseController, final String source) {
      this.controller = browseController;
      this.source = source;
   }

   @Override
   public void onItemClick(final View view, final int which) {
      // The row index is used directly into EncodingList.ALL, so list order must match.
      AppImpl.appSettings
                 .setArchiveEncoding(EncodingList.ALL[which].getCharset());
      FileSystemRegistry.removeFileSystem(this.source);
      this.controller.refresh((String) null);
   }
}
