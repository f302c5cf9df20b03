/*
 * Fetches the login start URL from the account's getVersion off the UI thread and posts it to the
 * dialog's handler for loading. If that throws, it shows the failure toast and dismisses the
 * dialog.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class UrlFetchThread extends Thread {
    final WebLoginDialog dialog;

    UrlFetchThread(WebLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            final String url = dialog.account.getVersion();
            dialog.handler.post(new UrlLoadRunnable(this, url));
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showToast(R.string.failed);
            dialog.dismiss();
        }

    }
}
