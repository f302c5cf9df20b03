/*
 * Cancel button for the copy progress dialog: interrupts the worker thread and sets the
 * controller's cancelled flag.
 */
package com.android.mixplorer;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final ProgressStartRunnable dialog;

	CancelClickListener(ProgressStartRunnable dh) {
		this.dialog = dh;
	}

	@Override
	public void onClick(View view) {
		// Disabled first so a second tap cannot repeat the cancel.
		view.setEnabled(false);
		dialog.thread.interrupt();
		dialog.task.controller.cancelled = true;
	}
}
