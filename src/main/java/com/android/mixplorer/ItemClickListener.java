/*
 * Sends the value stored as extra 0 of the clicked list entry to the controller's applyValue for
 * its pane.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final BrowseController controller;
	final FileListView pane;
	final List items;

	ItemClickListener(BrowseController dm, FileListView ar, List list) {
		this.controller = dm;
		this.pane = ar;
		this.items = list;
	}

	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		// The position indexes the same list the adapter was built from, so both must stay in the
		// same order.
		controller.applyValue(pane, ((ListItem) items.get(position)).getExtra(0));
	}
}
