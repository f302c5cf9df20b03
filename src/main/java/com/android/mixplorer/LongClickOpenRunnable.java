/*
 * A delayed task from ListItemLongClickListener that navigates the controller to the path held in
 * extra 0 of a drawer item.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.ListItem;

class LongClickOpenRunnable implements Runnable {

    final ListItem listItem;
    final ListItemLongClickListener parent;

    LongClickOpenRunnable(ListItemLongClickListener listener, ListItem listItem) {
        this.parent = listener;
        this.listItem = listItem;
    }

    @Override
    public void run() {
        // The item is null when the list was empty at press time, and then nothing happens.
        if (this.listItem != null) {
            this.parent.owner.navigateTo((String) this.listItem.getExtra(0), null, true, false);
        }
    }
}
