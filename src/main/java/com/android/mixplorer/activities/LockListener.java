/*
 * Checks the startup password by hashing its UTF-8 bytes. With no stored password, the first
 * entry's hash is saved and becomes the password. Otherwise a hash that does not match shows a
 * failure toast and returns false. On success the app is marked running and the list reloads at
 * filePath.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.FileListView;
import com.android.util.HashUtils;

class LockListener implements InputValidator {
    final BrowseActivity activity;
    final FileListView fileListView;
    final String filePath;

    LockListener(BrowseActivity activity, FileListView fileListView, String filePath) {
        this.activity = activity;
        this.fileListView = fileListView;
        this.filePath = filePath;
    }

    @Override
    public boolean validate(View anchor, String password) {
        String s = HashUtils.hash(FileUtils.getBytes(password, "UTF-8"));
        if (AppImpl.appSettings.getStartupPass() == null) {
            AppImpl.appSettings.setStartupPass(s);
        } else if (!s.equals(AppImpl.appSettings.getStartupPass())) {
            FileUtils.showToast(R.string.failed);
            return false;
        }
        AppImpl.running = true;
        activity.browseController.reload(fileListView, filePath);
        return true;
    }
}
