/*
 * Listens for menu changes and, only for the bookmark menu, refreshes the drawer list by posting
 * DrawerRefreshRunnable to the UI thread.
 */
package com.android.mixplorer;

import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.MenuTypeListener;

class BookmarkChangeListener implements MenuTypeListener {
	final BrowseController controller;
	final MiDraggableListView listView;

	BookmarkChangeListener(BrowseController activity, MiDraggableListView listview) {
		this.controller = activity;
		this.listView = listview;
	}

	@Override
	public void onMenuSelected(final MenuType type) {
		// Any other menu type is ignored, so the drawer is rebuilt only when bookmarks change.
		if (type == MenuType.BOOKMARK) {
			controller.activity.runOnUiThread(new DrawerRefreshRunnable(this));
		}
	}
}
