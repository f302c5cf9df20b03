/*
 * Passes zip4j stream progress on to an optional listener, doing nothing when none was given; the
 * owning file system is kept with it.
 */
package com.android.mixplorer.archive;

import com.android.cloud.ProgressListener;

class ProgressForwarder extends ProgressListener {

    final ArchiveFileSystem owner;
    final ProgressListener listener;

    ProgressForwarder(final ArchiveFileSystem owner, final ProgressListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onProgress(final long progress, final long size) throws InterruptedException {
        if (listener != null) {
            listener.onProgress(progress, size);
        }
    }
}
