package com.android.mixplorer.thumb;

import android.graphics.Bitmap;

class LoaderRunnable implements Runnable {
    final ThumbLoader loader;

    LoaderRunnable(ThumbLoader thumbLoader) {
        this.loader = thumbLoader;
    }

    /**
     * Drains the request queue until it is empty or the loader is stopped, blocking while paused
     * until woken.
     */
    public void run() {
        ThumbRequest thumbRequest;
        // Cleared at start so a new thread can run after a previous stop.
        this.loader.stopped = false;
        while (true) {
            if (this.loader.requests.size() == 0 || this.loader.stopped) {
                break;
            } else if (this.loader.paused) {
                synchronized (this.loader.requests) {
                    try {
                        this.loader.requests.wait();
                    } catch (InterruptedException e) {
                        // An interrupt during a pause ends the loop and marks the loader stopped.
                        break;
                    }
                }
            } else {
                synchronized (this.loader.requests) {
                    thumbRequest = (ThumbRequest) this.loader.requests.poll();
                }
                // skip requests whose view has been bound to another item meanwhile
                if (thumbRequest != null && thumbRequest.target.index == thumbRequest.id) {
                    Bitmap loadThumbnail = this.loader.loadThumbnail(thumbRequest);
                    if (loadThumbnail != null) {
                        this.loader.memCache.putEntry(Integer.valueOf(thumbRequest.id), new CachedBitmap(loadThumbnail, thumbRequest.id));
                        // Checked again because the view may have been rebound while the bitmap
                        // was loading.
                        if (thumbRequest.target.index == thumbRequest.id) {
                            thumbRequest.target.setIconBitmap(loadThumbnail, true);
                        }
                    }
                }
            }
        }
        // Tells requestThumbnail to start a new thread for the next request.
        this.loader.stopped = true;
    }
}
