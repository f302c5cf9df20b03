/*
 * Reloads the list view held by EncryptionKeyListener with no path. It is posted 300 ms after a
 * password is accepted.
 */
package com.android.mixplorer.activities;

class RefreshAfterDelayRunnable implements Runnable {
    final EncryptionKeyListener listener;

    RefreshAfterDelayRunnable(EncryptionKeyListener aEncryptionKeyListener) {
        this.listener = aEncryptionKeyListener;
    }

    @Override
	public void run() {
        listener.activity.browseController.reload(listener.fileListView, null);
    }
}
