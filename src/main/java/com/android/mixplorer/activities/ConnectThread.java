/*
 * Background thread that reads the file system's account id, parses it as a URI and hands it to
 * the UI thread through ViewIntentRunnable. Any exception while reading or parsing is logged and
 * reported with a failure toast.
 */
package com.android.mixplorer.activities;

import android.net.Uri;

import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemApi;
import com.android.mixplorer.options.FileUtils;

class ConnectThread extends Thread {
    final BrowseActivity activity;
    final FileSystemApi fileSystem;

    ConnectThread(BrowseActivity activity, FileSystemApi fs) {
        this.activity = activity;
        this.fileSystem = fs;
    }

    @Override
    public void run() {
        try {
            Uri uri = Uri.parse(fileSystem.getAccountInfo().getAccountId());
            activity.runOnUiThread(new ViewIntentRunnable(this, uri));
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showToast(R.string.failed);
        }
    }
}
