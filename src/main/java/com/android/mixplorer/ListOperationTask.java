/*
 * Turns a set of files into a new set, on the calling worker thread, under a cancellable progress
 * dialog. Each file becomes a link item, a downloaded local copy for remote paths, or a copied
 * item. The result goes to the controller's handleFiles on the UI thread, and the dialog is always
 * dismissed at the end.
 */
package com.android.mixplorer;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.options.FileUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ListOperationTask implements Runnable {
	final BrowseController controller;
	final Set items;
	final boolean asLinks;

	ListOperationTask(BrowseController dm, Set set, boolean z) {
		this.controller = dm;
		this.items = set;
		this.asLinks = z;
	}

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		// Reset before the dialog appears, since CancelClickListener sets it and it outlives
		// earlier runs.
		controller.cancelled = false;
		controller.activity.runOnUiThread(new ProgressStartRunnable(this, currentThread));
		Set result = new HashSet();
		try {

			Iterator itor = items.iterator();
			while (itor.hasNext()) {
				FileItem file = (FileItem) itor.next();
				// A failing file is skipped and the others go on.
				try {
					FileItem file2;
					if (asLinks) {
						file2 = FileItem.create(false);
						file2.setPath(FileSystemRegistry.findFileSystem(file.getPath()).getLink(file, true));
					} else if (FileUtils.isRemotePath(file.getPath())) {
						file2 = LocalFileSystem.toFileItem(FileSystemRegistry.findFileSystem(file.getPath()).downloadToFile(file, (ProgressListener) null));
					} else {
						file2 = file.copyItem();
					}
					result.add(file2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Checked after each file; the thrown exception jumps to the failure toast, so a
				// cancelled run hands back no files.
				if (currentThread.isInterrupted() || controller.cancelled) {
					throw new InterruptedException();
				}
			}
			controller.activity.runOnUiThread(new ResultRunnable(this, result));
		} catch (Exception ex) {
			FileUtils.showToast(Integer.valueOf(R.string.failed));
		}
		// Outside the try, so the dialog closes on success, failure and cancel alike.
		controller.activity.runOnUiThread(new DismissProgressRunnable(this));
	}
}
