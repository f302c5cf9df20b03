/*
 * Checks the folder typed into the add dialog, stores it as a bookmark unless it already is one,
 * and refreshes the drawer.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

import java.io.File;

/**
 * Adds the typed folder to the drawer as a bookmark; a path that is no folder keeps the dialog open.
 */
class StorageAddCallback implements InputValidator {
    final BrowseController owner;

    StorageAddCallback(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public boolean validate(View view, String path) {
        // Surrounding spaces are trimmed before normalizing, so a path pasted with stray blanks
        // still resolves.
        String folder = FileUtils.normalizePath(path.trim());
        if (!new File(folder).isDirectory()) {
            FileUtils.showToast(owner.activity, R.string.is_not_dir);
            // Returning false keeps the dialog open for another try.
            return false;
        }
        // A folder that is already bookmarked is not added twice, yet the drawer is still redrawn.
        if (!AppImpl.settings.containsUri(folder, MenuType.BOOKMARK)) {
            // The bookmark's label is the folder's last name; the three trailing fields stay
            // empty.
            AppImpl.settings.addUri(MenuType.BOOKMARK.ordinal(), folder, FileUtils.getName(folder), "", "", "");
        }
        owner.updateDrawer(owner.drawerView);
        return true;
    }
}
