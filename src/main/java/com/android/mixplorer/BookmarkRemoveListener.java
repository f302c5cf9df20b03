/*
 * Click handler that removes one bookmark from the drawer. The entry's URI is deleted from the
 * settings store under the bookmark menu's ordinal, and only if that succeeds are the marks,
 * drawer, primary folder and open pane updated. A pane browsing inside the removed bookmark is
 * sent back to the primary volume.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.miwidgets.FileListView;
import com.android.miwidgets.MiDraggableListView;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

class BookmarkRemoveListener implements View.OnClickListener {
	final BrowseController activity;
	final ListItem item;
	final RemoteEntry entry;
	final FileListAdapter adapter;
	final FileListView pane;

	BookmarkRemoveListener(BrowseController activity, ListItem item, RemoteEntry entry, FileListAdapter adapter, FileListView pane) {
		this.activity = activity;
		this.item = item;
		this.entry = entry;
		this.adapter = adapter;
		this.pane = pane;
	}

	@Override
	public void onClick(View view) {
		// Extra 0 holds the bookmarked path; it is compared with the primary folder and with the
		// pane's path below.
		String obj = (String) item.getExtra(0);
		if (entry == null) {
			FileUtils.showToast(activity.activity, Integer.valueOf(R.string.failed));
		} else if (AppImpl.settings.removeUri(entry.getUri().toString(), MenuType.BOOKMARK.ordinal())) {
			activity.setMarked(obj, false, MenuType.BOOKMARK);
			((MiDraggableListView) activity.drawerView.findViewById(R.id.drawer_list)).removeItem(item);
			// Fallback location used both as the new primary folder and as the pane's new path.
			String dir = AppImpl.bookmarks.getPrimaryVolume().path;
			if (obj.equals(AppImpl.appSettings.getPrimaryFolder()))
				AppImpl.appSettings.setPrimaryFolder(dir);
			activity.onBookmarkRemoved(obj);
			// Prefix match, so a pane at /sdcard/Music/Rock is moved when /sdcard/Music is
			// removed.
			if (adapter.getPath().startsWith(obj)) {
				activity.browse(pane, dir);
			}
		}
	}
}
