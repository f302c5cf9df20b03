/*
 * Maps a tap in a popup list to a toolbar action with no anchor view; the action id is the sort
 * key of the entry at the tapped position in the stored list.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemOpenFallbackListener implements AdapterView.OnItemClickListener {
    final ActionBarManager owner;
    final List items;

    ItemOpenFallbackListener(ActionBarManager actionBar, List list) {
        owner = actionBar;
        items = list;
    }

    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        owner.onToolbarAction(((ListItem) items.get(i)).getSortKey(), null);
    }
}
