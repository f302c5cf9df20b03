package com.android.mixplorer;

import com.android.mixplorer.archive.ItemCallback;

/**
 * Receives items from a loader and hands them on while its worker thread has not been interrupted.
 */
class ResultCallback implements ItemCallback {

    final AsyncLoader owner;
    final boolean reload;

    ResultCallback(AsyncLoader loader, boolean z) {
        this.owner = loader;
        this.reload = z;
    }

    @Override
    public void onItemReceived(FileItem item) {
        // Items arriving after the worker was interrupted are dropped.
        if (!this.owner.worker.isInterrupted()) {
            this.owner.loadItem(this.owner.adapter, item, this.reload);
            // The view is refreshed on every received item once the list is non-empty, so it can run
            // more than once.
            if (this.owner.counts.x + this.owner.counts.y > 0) {
                this.owner.updateView(this.owner.listView);
            }
        }
    }
}
