/*
 * Standard AdapterView click handler that applies the clicked entry's extra 0 to the pane through
 * the controller's applyValue.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ListItemClickListener2 implements AdapterView.OnItemClickListener {
	final BrowseController controller;
	final FileListView pane;
	final List items;

	ListItemClickListener2(BrowseController dm, FileListView ar, List list) {
		this.controller = dm;
		this.pane = ar;
		this.items = list;
	}

	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		// Uses the position as an index into the list given at construction.
		controller.applyValue(pane, ((ListItem) items.get(position)).getExtra(0));
	}
}
