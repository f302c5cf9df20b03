/*
 * Runs on the UI thread and opens the account URI with an ACTION_VIEW intent. With CLEAR_TOP and
 * SINGLE_TOP, if the target activity is already in the task, the activities above it are closed
 * and it gets the intent through onNewIntent. A failure to start the activity is logged and shown
 * as a failure toast.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.net.Uri;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class ViewIntentRunnable implements Runnable {
    final ConnectThread thread;
    final Uri uri;

    ViewIntentRunnable(ConnectThread aConnectThread, Uri uri) {
        this.thread = aConnectThread;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            thread.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showToast(R.string.failed);
        }
    }
}
