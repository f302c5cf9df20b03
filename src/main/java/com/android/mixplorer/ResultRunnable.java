/*
 * Delivers the finished file set of a ListOperationTask to the controller's handleFiles.
 */
package com.android.mixplorer;

import java.util.Set;

class ResultRunnable implements Runnable {
	final ListOperationTask task;
	final Set files;

	ResultRunnable(ListOperationTask dg, Set set) {
		this.task = dg;
		this.files = set;
	}

	@Override
	public void run() {
		task.controller.handleFiles(files);
	}
}
