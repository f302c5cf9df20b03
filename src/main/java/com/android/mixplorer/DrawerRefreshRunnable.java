/*
 * Rebuilds the bookmark drawer list on the UI thread for BookmarkChangeListener.
 */
package com.android.mixplorer;

class DrawerRefreshRunnable implements Runnable {
	final BookmarkChangeListener listener;

	DrawerRefreshRunnable(BookmarkChangeListener dc) {
		this.listener = dc;
	}

	@Override
	public void run() {
		listener.controller.refreshDrawer(listener.listView);
	}
}
