/*
 * Resolves the file system at the listener's filePath using the entered key, then reloads the list
 * view with no path. The resolve runs first, so it has finished before the reload starts.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.archive.FileSystemRegistry;

class DelayedRefreshRunnable2 implements Runnable {
    final DecryptKeyListener listener;
    final String key;

    DelayedRefreshRunnable2(DecryptKeyListener aDecryptKeyListener, String key) {
        this.listener = aDecryptKeyListener;
        this.key = key;
    }

    @Override
    public void run() {
        FileSystemRegistry.resolveFileSystem(listener.filePath, true, key);
        listener.activity.browseController.reload(listener.fileListView, null);
    }
}
