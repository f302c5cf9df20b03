/*
 * A delayed task from ListItemClickOpener that opens the path stored in extra 0 of the tapped
 * item.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.ListItem;

class OpenItemTask implements Runnable {

    final ListItemClickOpener parent;

    final ListItem listItem;

    OpenItemTask(ListItemClickOpener opener, ListItem listItem) {
        this.parent = opener;
        this.listItem = listItem;
    }

    public void run() {
        // A null item, which comes from an empty list, is ignored.
        if (this.listItem != null) {
            this.parent.owner.openPath((String) this.listItem.getExtra(0));
        }
    }
}
