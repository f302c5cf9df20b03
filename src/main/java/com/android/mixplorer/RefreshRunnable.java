/*
 * Reruns an operation on the adapter's folder with no properties when the handler executes it.
 */
package com.android.mixplorer;

import com.android.mixplorer.listing.FileListAdapter;

class RefreshRunnable implements Runnable {
    final BrowseController owner;
    final int operationId;
    final FileListAdapter adapter;

    RefreshRunnable(final BrowseController controller, final int operationId, final FileListAdapter adapter) {
        this.owner = controller;
        this.operationId = operationId;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        // The path is read when the runnable runs, not when it was created, so it uses the
        // adapter's latest folder.
        this.owner.runOperation(this.operationId, this.adapter.getPath(), null);
    }
}
