/*
 * Removes a bookmark when its button is clicked: it closes the dialog held in the clicked view's
 * tag, then passes the current list, the item and the entry stored under the item's path to the
 * controller.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.ListItem;

class BookmarkClickListener implements View.OnClickListener {

    final ListItem item;

    final BrowseController owner;

    BookmarkClickListener(BrowseController bottomBar, ListItem listItem) {
        this.owner = bottomBar;
        this.item = listItem;
    }

    public void onClick(View view) {
        ((BaseDialog) view.getTag()).dismiss();
        // Extra 0 of the item holds the bookmark path, used here as is for the lookup.
        String path = (String) this.item.getExtra(0);
        BrowseController.removeBookmark(this.owner, this.owner.getCurrentList(), this.item, AppImpl.settings.getEntry(path, MenuType.BOOKMARK));
    }
}
