/*
 * Runnable run by AdapterCache's loader thread. It drains the cache's queue, waits while paused,
 * and loads each file through the file system registered for its path. Results go to the cache's
 * listener. Before loading and before reporting, it checks that the view still shows the file,
 * because views are recycled while the load runs.
 */
package com.android.mixplorer.listing;

import com.android.mixplorer.archive.FileSystemRegistry;

import java.util.concurrent.ConcurrentLinkedQueue;

class LoadWorker implements Runnable {
    final AdapterCache loader;

    LoadWorker(AdapterCache loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Marks the loader busy so load won't start a second thread while this one runs.
        loader.idle = false;
        // Ends as soon as the queue is empty; the next load call then starts a new thread.
        while (loader.queue.size() != 0) {
            if (loader.idle) {
                break;
            }
            // Blocks on the queue's monitor until resume, load or stopWorker notifies it. An
            // interrupt ends the run.
            if (loader.paused) {
                synchronized (loader.queue) {
                    try {
                        loader.queue.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                LoadTask task;
                synchronized (loader.queue) {
                    task = loader.queue.poll();
                }
                if (task != null) {
                    // Only load if the view still shows this item
                    if (task.file.hashCode() == task.view.index) {
                        try {
                            task.file.reset();
                            FileSystemRegistry
                                    .findFileSystem(task.file.getPath())
                                    .fetchItemsInto(task.file, task.view, loader.listener);
                            task.file.marked = true;
                            // Checked again because the view may have been rebound during the
                            // fetch.
                            if (task.file.hashCode() == task.view.index) {
                                loader.listener.onItemLoaded(task.file, task.view);
                            }
                        } catch (Exception e) {
                            task.file.reset();
                        }
                    }
                    // Cleared whether or not the load happened or succeeded, so the file can be
                    // queued again.
                    task.file.pending = false;
                }
            }
        }
        loader.idle = true;
    }
}
