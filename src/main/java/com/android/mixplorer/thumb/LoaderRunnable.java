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
            // Checked and marked under the queue's lock: a request added after this starts a new
            // loader, one added before keeps this one going.
            synchronized (this.loader.requests) {
                if (this.loader.requests.size() == 0 || this.loader.stopped) {
                    this.loader.stopped = true;
                    break;
                }
            }
            if (this.loader.paused) {
                synchronized (this.loader.requests) {
                    try {
                        this.loader.requests.wait();
                    } catch (InterruptedException e) {
                        // An interrupt during a pause ends the loop and marks the loader stopped.
                        this.loader.stopped = true;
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
                        // Set on the UI thread, after the binding that asked for it has put its
                        // placeholder; checked there because the view may have been rebound.
                        final ThumbRequest done = thumbRequest;
                        final Bitmap bitmap = loadThumbnail;
                        done.target.post(new Runnable() {
                            public void run() {
                                if (done.target.index == done.id) {
                                    done.target.setIconBitmap(bitmap, true);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
