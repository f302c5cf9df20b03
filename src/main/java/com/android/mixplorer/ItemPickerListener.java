/*
 * Item callback for a ListDialog: closes the dialog, then applies the chosen entry's extra 0 to
 * the pane through the controller.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ItemPickerListener extends ItemClickListener {
	final BrowseController controller;
	final ListDialog menu;
	final FileListView pane;
	final List items;

	ItemPickerListener(BrowseController dm, ListDialog ae, FileListView ar, List list) {
		super();
		controller = dm;
		menu = ae;
		pane = ar;
		items = list;
	}

	// Callback when item is selected
	@Override
	public void onItemClick(View view, int position) {
		// Dismissed before applying, so the dialog is gone even if applyValue changes the screen.
		menu.dismiss();
		controller.applyValue(pane, ((ListItem) items.get(position)).getExtra(0));
	}
}
