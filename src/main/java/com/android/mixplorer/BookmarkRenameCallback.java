/*
 * Renames a stored bookmark from a name dialog, writing the entry to settings and then
 * invalidating the bookmark list.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;

class BookmarkRenameCallback implements InputValidator {

    final RemoteEntry bookmark;
    final BrowseController owner;

    BookmarkRenameCallback(BrowseController browseController, RemoteEntry entry) {
        this.owner = browseController;
        this.bookmark = entry;
    }

    @Override
    public boolean validate(View view, String newName) {
        // Any name is accepted, so validate always returns true.
        this.bookmark.setName(newName);
        AppImpl.settings.updateEntry(this.bookmark);
        AppImpl.bookmarks.invalidate();
        return true;
    }
}
