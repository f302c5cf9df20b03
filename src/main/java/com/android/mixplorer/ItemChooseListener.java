/*
 * Forwards a click in a chooser list to the controller, passing the panel and the sort key of the
 * list item at the clicked position.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemChooseListener implements AdapterView.OnItemClickListener {

    final FileListView panel;
    final List items;
    final BrowseController owner;

    ItemChooseListener(BrowseController browseController, FileListView fileListView, List list) {
        this.owner = browseController;
        this.panel = fileListView;
        this.items = list;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The position indexes the stored list directly, so that list must hold ListItem objects
        // in the adapter's order.
        BrowseController.selectItem(this.owner, this.panel, ((ListItem) this.items.get(i)).getSortKey());
    }
}
