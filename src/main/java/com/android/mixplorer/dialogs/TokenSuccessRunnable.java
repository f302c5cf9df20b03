/*
 * Runs on the dialog's handler: closes the web login dialog first, then passes the fetched token
 * to the callback.
 */
package com.android.mixplorer.dialogs;

import com.android.cloud.OAuthToken;

class TokenSuccessRunnable implements Runnable {
    final TokenFetchTask owner;
    final OAuthToken token;

    TokenSuccessRunnable(TokenFetchTask token, OAuthToken ret) {
        owner = token;
        this.token = ret;
    }

    @Override
    public void run() {
        owner.dialog.dismiss();
        owner.dialog.callback.onTokenChanged(token);
    }
}
