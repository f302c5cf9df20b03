/*
 * Routes a clicked row to BrowseController.selectItem, using the target panel and the sort key of
 * the ListItem at the same position in the stored list.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemPickListener implements AdapterView.OnItemClickListener {

    final List items;
    final FileListView panel;
    final BrowseController owner;

    ItemPickListener(BrowseController browseController, FileListView fileListView, List list) {
        this.owner = browseController;
        this.panel = fileListView;
        this.items = list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Position i indexes the stored list, not the adapter, so both must list their items in
        // the same order.
        BrowseController.selectItem(this.owner, this.panel, ((ListItem) this.items.get(i)).getSortKey());
    }
}
