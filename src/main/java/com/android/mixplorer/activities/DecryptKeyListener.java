/*
 * Validator for a decryption key that always accepts. It clears pending callbacks on the list's
 * handler and schedules DelayedRefreshRunnable2 300 ms later, which resolves the file system at
 * filePath with the key and reloads the list.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;
import com.android.miwidgets.FileListView;

class DecryptKeyListener implements InputValidator {
    final BrowseActivity activity;
    final FileListView fileListView;
    final String filePath;

    DecryptKeyListener(BrowseActivity activity, FileListView fileListView, String filePath) {
        this.activity = activity;
        this.fileListView = fileListView;
        this.filePath = filePath;
    }

    @Override
    public boolean validate(View anchor, String key) {
        // Removing earlier callbacks first means rapid repeated entries leave only the latest key
        // scheduled.
        fileListView.handler.removeCallbacksAndMessages(null);
        fileListView.handler.postDelayed(new DelayedRefreshRunnable2(this, key), 300);
        return true;
    }
}
