/*
 * Runs on a worker thread and deletes the plain files in the thumbnail cache directory. It drives
 * the owner's progress dialog by posting runnables to the owner's handler, so all dialog calls run
 * on that handler's thread. The order is fixed: show the dialog, post one progress step per
 * directory entry, then post the dismiss. The dismiss is also posted after a cancel or a caught
 * exception.
 */
package com.android.mixplorer.thumb;

import android.app.Activity;

import com.android.mixplorer.options.FileUtils;

import java.io.File;

class CacheClearTask implements Runnable {
    final DiskThumbCache owner;
    final Activity activity;

    CacheClearTask(DiskThumbCache diskThumbCache, Activity activity) {
        this.owner = diskThumbCache;
        this.activity = activity;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        // Drops any progress or dismiss tasks still queued from an earlier clear, so they cannot
        // act on the dialog about to be created.
        this.owner.handler.removeCallbacksAndMessages(null);
        // The worker thread is passed along so the dialog's cancel button can interrupt this loop.
        this.owner.handler.post(new ClearProgressTask(this, currentThread));
        try {
            File file = new File(FileUtils.getThumbCacheDir());
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles == null) {
                    return;
                }
                long length = (long) listFiles.length;
                int i = 0;
                int length2 = listFiles.length;
                int i2 = 0;
                while (true) {
                    if (i >= length2) {
                        break;
                    }
                    File file2 = listFiles[i];
                    // The interrupt flag is checked before each entry, so a cancel leaves the
                    // remaining files in place and goes straight to the dismiss.
                    if (currentThread.isInterrupted()) {
                        break;
                    }
                    // Subdirectories are not deleted but are still counted, so the progress still
                    // reaches the full count.
                    if (!file2.isDirectory()) {
                        file2.delete();
                    }
                    int i3 = i2 + 1;
                    // The value posted is the index before it is incremented, so 4 entries report
                    // 0, 1, 2 and 3 out of 4.
                    this.owner.handler.post(new ProgressUpdateTask(this, i2, length));
                    i++;
                    i2 = i3;
                }
            }
        } catch (Exception e) {
            FileUtils.log(e.toString());
        }
        this.owner.handler.post(new DismissProgressTask(this));
    }
}
