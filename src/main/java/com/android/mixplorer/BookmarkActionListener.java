/*
 * Handles the choice in the dialog built by BrowseController.onItemAction: the dialog is closed
 * first, then the drawer row goes to editItem for a rename, or to removeBookmark together with the
 * bookmark entry looked up by the row's path.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;

/**
 * The choice made for a drawer bookmark: 0 renames it, 1 asks to remove it.
 */
class BookmarkActionListener extends ItemClickListener {
    final BrowseController owner;
    final ListDialog dialog;
    final ListItem item;

    BookmarkActionListener(final BrowseController owner, final ListDialog dialog, final ListItem item) {
        this.owner = owner;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onItemClick(View view, int which) {
        dialog.dismiss();
        // Any index other than 0 counts as remove.
        if (which == 0) {
            owner.editItem(item);
        } else {
            BrowseController.removeBookmark(owner, owner.getCurrentList(), item,
                    AppImpl.settings.getEntry((String) item.getExtra(0), MenuType.BOOKMARK));
        }
    }
}
