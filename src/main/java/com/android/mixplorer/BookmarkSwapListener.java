/*
 * Reacts only when two bookmark rows are swapped while dragging; position changes and drops are
 * ignored. Each row's first extra is used as the key to look up its bookmark entry.
 */
package com.android.mixplorer;

import com.android.miwidgets.DragListener;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;

class BookmarkSwapListener implements DragListener {
    final BrowseController owner;

    BookmarkSwapListener(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onDragPositionChanged(int y) {
    }

    @Override
    public void onEntryDropped(ListItem listItem, int dropIndex) {
    }

    @Override
    public void onEntriesSwapped(ListItem listItem1, ListItem listItem2, int i, int j) {
        RemoteEntry entry1 = AppImpl.settings.getEntry((String) listItem1.getExtra(0), MenuType.BOOKMARK);
        RemoteEntry entry2 = AppImpl.settings.getEntry((String) listItem2.getExtra(0), MenuType.BOOKMARK);
        // If either key has no bookmark entry, nothing is moved. Otherwise both entries' flags go
        // to moveBookmark.
        if (entry1 != null && entry2 != null) {
            AppImpl.settings.moveBookmark(entry1.getFlags(), entry2.getFlags());
        }
    }
}
