/*
 * Runs on a background thread to turn the callback URL and page title into a token through the
 * account. The progress display is dismissed on every path. A non-null token posts the success
 * runnable; a null token or any exception posts the failure runnable.
 */
package com.android.mixplorer.dialogs;

import com.android.cloud.OAuthToken;
import com.android.mixplorer.options.FileUtils;

class TokenFetchTask implements Runnable {
    final WebLoginDialog dialog;
    final String url;
    final String title;

    TokenFetchTask(WebLoginDialog d, String url, String title) {
        dialog = d;
        this.url = url;
        this.title = title;
    }

    @Override
    public void run() {
        try {
            final OAuthToken token = dialog.account.resolveAuth(url, title);

            if (token != null) {

                FileUtils.dismissProgress();
                dialog.handler.post(new TokenSuccessRunnable(this, token));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileUtils.dismissProgress();
        dialog.handler.post(new TokenFailRunnable(this));
    }
}
