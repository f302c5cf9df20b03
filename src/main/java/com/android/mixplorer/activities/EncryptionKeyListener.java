/*
 * Validator for an archive password. It runs ThreadedTaskRunnable on a new thread and waits for it
 * to finish. If the password was set, it schedules a list reload 300 ms later, after clearing
 * pending handler callbacks.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.archive.EncryptedArchiveFs;
import com.android.mixplorer.dialogs.InputValidator;
import com.android.miwidgets.FileListView;

class EncryptionKeyListener implements InputValidator {
    final BrowseActivity activity;
    final EncryptedArchiveFs archiveFs;
    final FileListView fileListView;

    EncryptionKeyListener(BrowseActivity activity, EncryptedArchiveFs fs, FileListView fileListView) {
        this.activity = activity;
        this.archiveFs = fs;
        this.fileListView = fileListView;
    }

    @Override
    public boolean validate(View anchor, String password) {
        // The anchor's input_text tag is the only channel for the worker's result. Resetting it to
        // false first stops a true value left by an earlier attempt from being read.
        anchor.setTag(R.id.input_text, Boolean.valueOf(false));
        final Thread thread = new Thread(new ThreadedTaskRunnable(this, password, anchor));
        thread.start();
        try {
            // join blocks until setPassword has finished. If the wait is interrupted, the tag is
            // read as it stands at that moment.
            thread.join();
        } catch (InterruptedException ignored) {
        }
        boolean valid = (Boolean) anchor.getTag(R.id.input_text);
        if (valid) {
            fileListView.handler.removeCallbacksAndMessages(null);
            fileListView.handler.postDelayed(new RefreshAfterDelayRunnable(this), 300);
        }
        return valid;
    }
}
