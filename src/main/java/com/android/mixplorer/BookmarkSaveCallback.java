/*
 * Saves or removes a bookmark from a server-style edit dialog. When editing, the stored entry is
 * found by the item's normalized path and updated. Otherwise a new entry is inserted and takes the
 * index the insert returns. After either save, the file system registered for the entry's URI is
 * removed, and the panel title is set to the URI followed by the remote path.
 */
package com.android.mixplorer;

import android.net.Uri;
import android.text.TextUtils;

import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.dialogs.NetworkListener;
import com.android.mixplorer.options.FileUtils;

class BookmarkSaveCallback implements NetworkListener {

    final ListItem item;
    final boolean editing;
    final BrowseController owner;

    final com.android.miwidgets.FileListView listView;

    BookmarkSaveCallback(BrowseController bottomBar, boolean z, ListItem listItem, com.android.miwidgets.FileListView fileListView) {
        this.owner = bottomBar;
        this.editing = z;
        this.item = listItem;
        this.listView = fileListView;
    }

    @Override
    public boolean removeServer(Uri uri) {
        // Bookmarks are looked up by the normalized path held in the item's value.
        RemoteEntry findEntry = AppImpl.settings.getEntry(FileUtils.normalizePath((String) this.item.getExtra(0)), MenuType.BOOKMARK);
        BrowseController.removeBookmark(this.owner, this.owner.getCurrentList(), this.item, findEntry);
        return true;
    }

    @Override
    public boolean saveServer(Uri serverUri, String serverName, String username, String password, String path) {
        RemoteEntry entry;
        // In edit mode the entry stored under the item's normalized path is reused; in add mode a
        // fresh entry is built.
        if (this.editing) {
            entry = AppImpl.settings.getEntry(FileUtils.normalizePath((String) this.item.getExtra(0)), MenuType.BOOKMARK);
        } else {
            entry = new RemoteEntry();
        }
        entry.setType(MenuType.BOOKMARK.ordinal());
        entry.setUri(serverUri);
        entry.setName(serverName);
        entry.setCredentials(username, password);
        entry.setSettings(path);
        if (this.editing) {
            AppImpl.settings.updateEntry(entry);
        } else {
            // The new entry takes the index returned by insertEntry.
            entry.setIndex(AppImpl.settings.insertEntry(entry));
        }
        // Runs for both new and edited entries.
        FileSystemRegistry.removeByUri(entry.getUri());
        String remotePath = "";
        if (!TextUtils.isEmpty(entry.getRemotePath())) {
            remotePath = entry.getRemotePath();
        }
        this.owner.updateTitle(this.listView, (serverUri.toString()) + remotePath);
        return true;
    }
}
