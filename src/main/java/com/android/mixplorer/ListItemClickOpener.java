/*
 * Opens a drawer entry when it is tapped. The drawer animation is started, and the entry's path is
 * opened 400 ms later through a task posted on the current list.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.dialogs.ListItem;

class ListItemClickOpener implements AdapterView.OnItemClickListener {

    final MiDraggableListView listView;
    final BrowseController owner;

    ListItemClickOpener(BrowseController browseController, MiDraggableListView miDraggableListView) {
        this.owner = browseController;
        this.listView = miDraggableListView;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // If the adapter is empty, the item is null, and OpenItemTask then does nothing.
        ListItem listItem = this.listView.getAdapter().getCount() > 0 ? (ListItem) this.listView.getAdapter().getItem(i) : null;
        this.owner.drawer.animateToState(true, false);
        this.owner.getCurrentList().postDelayed(new OpenItemTask(this, listItem), 400);
    }
}
