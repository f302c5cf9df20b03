/*
 * Runs on the web login dialog's handler after a page error. It disables the page, shows and
 * starts the spinner, and passes the failing URL to handleUrl.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

class ReceivedErrorRunnable implements Runnable {
    final LoginWebViewClient owner;
    final String message;

    ReceivedErrorRunnable(LoginWebViewClient client, String str) {
        owner = client;
        message = str;
    }

    @Override
    public void run() {
        owner.dialog.webView.setEnabled(false);
        owner.dialog.progressView.setVisibility(View.VISIBLE);
        owner.dialog.progressView.start();

        owner.dialog.handleUrl(message);
    }

}
