/*
 * Handles a long press on a drawer entry. It vibrates, starts the drawer animation, and 400 ms
 * later navigates to the entry's path through LongClickOpenRunnable.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final MiDraggableListView listView;
    final BrowseController owner;

    ListItemLongClickListener(BrowseController bottomBar, MiDraggableListView miDraggableListView) {
        this.owner = bottomBar;
        this.listView = miDraggableListView;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        FileUtils.vibrate(15);
        // If the adapter is empty, the item is null, and the delayed task then does nothing.
        ListItem listItem = this.listView.getAdapter().getCount() > 0 ? (ListItem) this.listView.getAdapter().getItem(i) : null;
        this.owner.drawer.animateToState(true, false);
        this.owner.getCurrentList().postDelayed(new LongClickOpenRunnable(this, listItem), 400);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
