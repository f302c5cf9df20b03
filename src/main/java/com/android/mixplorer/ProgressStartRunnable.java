/*
 * Shows the cancellable progress dialog for a ListOperationTask on the UI thread.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.OperationDialog;

class ProgressStartRunnable implements Runnable {
	final ListOperationTask task;
	final Thread thread;

	ProgressStartRunnable(ListOperationTask dg, Thread thread) {
		this.task = dg;
		// The worker thread is kept so the cancel button can interrupt it.
		this.thread = thread;
	}

	@Override
	public void run() {
		// Stored on the controller so DismissProgressRunnable can close it later.
		task.controller.progressDialog = new OperationDialog(task.controller.activity);
		task.controller.progressDialog.setCancelListener(new CancelClickListener(this));
		task.controller.progressDialog.show();
	}
}
