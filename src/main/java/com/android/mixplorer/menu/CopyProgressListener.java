/*
 * Download progress callback that adds each chunk to a running total, posts the total to the
 * dialog, and aborts once cancel is flagged.
 */
package com.android.mixplorer.menu;

import android.app.Activity;

import com.android.cloud.ProgressListener;

final class CopyProgressListener extends ProgressListener {
    final Activity activity;
    long transferred = 0;

    CopyProgressListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(long size, long position) throws InterruptedException {
        if (FileOpener.cancelled) {
            throw new InterruptedException();
        }
        // Chunks of 4096 and then 1024 report 5120; position is not used.
        this.transferred += size;
        FileOpener.updateProgress(this.activity, this.transferred);
    }
}
