/*
 * Passes the entered text to FileSystemRegistry.resolveFileSystem for the file's path, then opens
 * the file with the callback's two flags.
 */
package com.android.mixplorer;

import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.menu.FileOpener;

class RenameRunnable implements Runnable {
	final RenameDialogCallback parent;
	final String name;

	RenameRunnable(RenameDialogCallback dm, String str) {
		this.parent = dm;
		this.name = str;
	}

	@Override
	public void run() {
		FileSystemRegistry.resolveFileSystem(parent.file.getPath(), true, name);
		FileOpener.openFile(parent.controller.activity, parent.file, parent.primaryFlag, parent.secondaryFlag);
	}
}
