/*
 * Closes the operation's progress dialog on the UI thread, if one is showing.
 */
package com.android.mixplorer;

class DismissProgressRunnable implements Runnable {
	final ListOperationTask task;

	DismissProgressRunnable(ListOperationTask dg) {
		this.task = dg;
	}

	@Override
	public void run() {
		if (task.controller.progressDialog != null) {
			task.controller.progressDialog.dismiss();
			// Cleared so a later dismiss does nothing and a new dialog can be created.
			task.controller.progressDialog = null;
		}
	}
}
