/*
 * Input callback that passes the entered text with the file's path to
 * FileSystemRegistry.resolveFileSystem, then hands the stored set to handleFiles.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.dialogs.InputValidator;

import java.util.Set;

class RenameListener implements InputValidator {
	final BrowseController controller;
	final FileItem file;
	final Set items;

	RenameListener(BrowseController dm, FileItem file, Set set) {
		this.controller = dm;
		this.file = file;
		this.items = set;
	}

	@Override
	public boolean validate(View view, String str) {
		FileSystemRegistry.resolveFileSystem(file.getPath(), true, str);
		// Runs after the resolve call, so handleFiles sees its result.
		controller.handleFiles(items);
		return true;
	}
}
