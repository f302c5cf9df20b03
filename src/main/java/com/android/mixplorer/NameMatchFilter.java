/*
 * Filter that matches a name equal to the file's display name and, on a match, browses the pane to
 * the controller's current path.
 */
package com.android.mixplorer;

import com.android.miwidgets.FileListView;

class NameMatchFilter implements NameFilter {
	final BrowseController controller;
	final FileItem file;
	final FileListView pane;

	NameMatchFilter(BrowseController dm, FileItem file, FileListView ar) {
		this.controller = dm;
		this.file = file;
		this.pane = ar;
	}

	@Override
	public boolean matches(String str) {
		// Exact, case-sensitive comparison; only on a match does the pane reload.
		if (file.getDisplayName().equals(str)) {
			controller.browse(pane, controller.currentPath);
			return true;
		}
		return false;
	}
}
