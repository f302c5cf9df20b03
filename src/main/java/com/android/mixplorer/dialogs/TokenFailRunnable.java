/*
 * Posted after a failed token fetch: shows the failure toast and closes the web login dialog.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class TokenFailRunnable implements Runnable {
    final TokenFetchTask owner;

    TokenFailRunnable(TokenFetchTask token) {
        owner = token;
    }

    @Override
    public void run() {
        FileUtils.showToast(R.string.failed);
        owner.dialog.dismiss();
    }
}
