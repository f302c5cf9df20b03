/*
 * Reports a listing failure on the UI thread. Unless the loader's worker was interrupted, it first
 * refreshes the adapter, pane info, progress and title, then picks one error view or toast by
 * exception type. The order of the checks matters: the first matching branch wins.
 */
package com.android.mixplorer;

import android.widget.BaseAdapter;

import com.android.errors.ApiException;
import com.android.errors.CertificateRejectedException;
import com.android.errors.HttpResultException;
import com.android.cloud.AuthException;
import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.options.FileUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.transport.TransportException;

class ErrorReportRunnable implements Runnable {
	final AsyncLoader owner;
	final FileListAdapter adapter;
	final FileListView pane;
	final Exception error;

	ErrorReportRunnable(AsyncLoader builder, FileListAdapter adapter, FileListView pane, Exception exception) {
		this.owner = builder;
		this.adapter = adapter;
		this.pane = pane;
		this.error = exception;
	}

	@Override
	public void run() {
		// An interrupted worker means the load was abandoned, so nothing is shown.
		if (!owner.worker.isInterrupted()) {
			((BaseAdapter) adapter).notifyDataSetChanged();
			owner.controller.updatePaneInfo(pane, owner.counts, true);
			owner.controller.showProgress(pane, false);
			owner.controller.updateTitle(pane);

			// Auth and certificate failures open dialogs bound to the loader's path so the user
			// can retry that location.
			if (error instanceof UserAuthException) {
				owner.controller.showSessionError(pane, owner.path);
			} else if (error instanceof CertificateRejectedException) {
				owner.controller.showCertificateError(pane, owner.path);
			} else if (error instanceof ApiException) {
				owner.controller.showError(pane, error.getMessage());
			} else if (error instanceof HttpResultException) {
				owner.controller.showHttpError(pane, ((HttpResultException) error).response);
			} else if (error instanceof AuthException) {
				// The flag chooses between a full login screen and a credentials prompt for the
				// path.
				if (((AuthException) error).loginRequired) {
					owner.controller.showLogin(pane);
				} else {
					owner.controller.showCredentials(pane, owner.path);
				}
			} else if (error instanceof SocketTimeoutException) {
				FileUtils.showToast(Integer.valueOf(R.string.try_again));
			} else if ((error instanceof TransportException) || (error.toString().startsWith("java.io.IOException: java.net.UnknownHostException"))) {
				FileUtils.showToast(Integer.valueOf(R.string.check_connection));
			} else if (error instanceof UnknownHostException) {
				FileUtils.showToast("Unknown Host");
			} else {
				// Shows the text after the last "Exception: ", e.g. "java.io.IOException: disk
				// full" shows "disk full"; the 11 is the length of "Exception: ".
				String message = error.toString();
				if (message.contains(": ")) {
					FileUtils.showToast(message.substring(message.lastIndexOf("Exception: ") + 11), 1);
				} else {
					FileUtils.showToast(message, 1);
				}
			}
		}
	}
}
