/*
 * Queues per-item load requests and runs them on a background thread through LoadWorker, which
 * reads this class's queue, its idle and paused flags and its listener directly. The load method
 * marks the file pending, enqueues a LoadTask, and starts a new thread when none exists or the
 * last one has gone idle. The pause and resume methods toggle a flag the worker waits on. The
 * queue's monitor is the shared wait/notify point for both threads.
 */
package com.android.mixplorer.listing;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AdapterCache {

    final ConcurrentLinkedQueue<LoadTask> queue = new ConcurrentLinkedQueue<LoadTask>();

    private final Runnable worker = new LoadWorker(this);

    /**
     * Set to false by the worker when its loop starts and back to true when the loop ends;
     * stopWorker also sets it so a running loop exits at its next check.
     */
    boolean idle = true;

    boolean paused;

    ScanListener listener;

    private static AdapterCache instance;

    private Thread loaderThread;

    private AdapterCache() {
    }

    public static AdapterCache getInstance() {
        if (instance == null) {
            instance = new AdapterCache();
        }
        return instance;
    }

    public static void shutdown() {
        if (instance != null) {
            instance.stopWorker();
            instance = null;
        }
    }

    private void stopWorker() {
        // The interrupt breaks a worker blocked in its paused wait; setting idle and notifying
        // stops one that is still looping.
        if (loaderThread != null && !idle) {
            loaderThread.interrupt();
        }
        idle = true;
        wakeWorker();
    }

    private void wakeWorker() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public void load(FileItem file, FileItemView view, ScanListener listener) {
        // Only the listener from the latest call is kept, so every queued task reports to it.
        this.listener = listener;
        file.pending = true;
        synchronized (queue) {
            queue.add(new LoadTask(this, file, view));
        }
        // A new worker is started whenever the previous one has finished
        if (loaderThread == null || idle) {
            loaderThread = new Thread(worker, "data_loader");
            loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
            loaderThread.start();
        }
        // While paused, the worker stays blocked until resume notifies it.
        if (!paused) {
            wakeWorker();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        wakeWorker();
    }
}
