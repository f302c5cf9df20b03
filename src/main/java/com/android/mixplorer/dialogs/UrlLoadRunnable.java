/*
 * Loads the fetched start URL into the web login view on the dialog's handler; any exception shows
 * the failure toast and closes the dialog.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class UrlLoadRunnable implements Runnable {
    final UrlFetchThread owner;
    final String url;

    UrlLoadRunnable(UrlFetchThread fetchThread, String version) {
        owner = fetchThread;
        url = version;
    }

    @Override
    public void run() {
        try {
            owner.dialog.webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showToast(R.string.failed);
            owner.dialog.dismiss();
        }
    }
}
