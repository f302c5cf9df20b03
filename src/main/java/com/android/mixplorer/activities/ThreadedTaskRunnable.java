/*
 * Worker body for EncryptionKeyListener. It applies the password to the archive, and sets the
 * anchor's input_text tag to true only if that succeeds. On failure it clears the password,
 * ignoring any error from that, and shows a failure toast, leaving the tag false.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class ThreadedTaskRunnable implements Runnable {
    final EncryptionKeyListener listener;
    final String password;
    final View anchor;

    ThreadedTaskRunnable(EncryptionKeyListener aEncryptionKeyListener, String password, View anchor) {
        this.listener = aEncryptionKeyListener;
        this.password = password;
        this.anchor = anchor;
    }

    @Override
	public void run() {
        try {
            listener.archiveFs.setPassword(password);
            anchor.setTag(R.id.input_text, Boolean.valueOf(true));
        } catch (Exception e) {
            try {
                listener.archiveFs.setPassword(null);
            } catch (Exception ignored) {
            }
            FileUtils.showToast(R.string.failed);
        }
    }
}
