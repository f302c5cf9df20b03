/*
 * When the web login dialog closes, stops its cookie sync if a sync manager was obtained, and
 * stops the spinner.
 */
package com.android.mixplorer.dialogs;

import android.content.DialogInterface;

 class StopSyncListener implements DialogInterface.OnDismissListener {
    final WebLoginDialog dialog;

    StopSyncListener(WebLoginDialog d) {
        dialog = d;
    }

    @Override
    public void onDismiss(DialogInterface dialog1) {
        if (dialog.cookieSync != null) {
            dialog.cookieSync.stopSync();
        }
        dialog.progressView.stop();
    }
}
