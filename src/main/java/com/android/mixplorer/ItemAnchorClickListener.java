/*
 * Turns a tap in a popup list into a toolbar action: the sort key of the entry at the tapped
 * position in the stored list is the action id, and the stored anchor view is passed along.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemAnchorClickListener implements AdapterView.OnItemClickListener {
    final ActionBarManager owner;
    final List items;
    final View anchor;

    ItemAnchorClickListener(ActionBarManager actionBar, List list, View view) {
        owner = actionBar;
        items = list;
        anchor = view;
    }

    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        owner.onToolbarAction(((ListItem) items.get(i)).getSortKey(), anchor);
    }
}
