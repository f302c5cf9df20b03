/*
 * Walks a file tree on a worker thread, summing file sizes into the owning fragment's totalSize
 * and counting files and folders in its counts, while posting throttled text updates to the
 * fragment's handler. run() resets the totals, recurses from the root through countItem and then
 * posts the final size and count. Work stops as soon as the running thread is no longer
 * owner.sizeThread or has been interrupted, so starting a new count or interrupting the thread
 * ends this one.
 */
package com.android.mixplorer.dialogs;

import android.graphics.Point;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

class FileCountTask implements Runnable {
    final HashFragment owner;
    Thread worker;
    /**
     * Starting at 0 lets the first progress update always pass the 100 ms check.
     */
    private long lastUpdate;
    FileItem rootItem;

    public FileCountTask(HashFragment f, FileItem item) {
        owner = f;
        lastUpdate = 0;
        rootItem = item;
    }

    private void countItem(FileItem item) {
        // run() must execute on the thread stored in owner.sizeThread; on any other thread nothing
        // is counted.
        if (worker.equals(owner.sizeThread) && !worker.isInterrupted()) {
            if (item.isDirectory()) {
                owner.counts.y++;
                String count = FileUtils.formatCount(owner.counts);
                long now = System.currentTimeMillis();
                // Posts at most one update per 100 ms. With the last post at 1000, an item at 1050
                // posts nothing and one at 1101 posts. Pending posts are dropped first so only the
                // newest text shows.
                if (now - lastUpdate > 100) {
                    lastUpdate = now;
                    owner.handler.removeCallbacksAndMessages(null);
                    owner.handler.post(new SizeTextUpdater(this, count));
                }
                // A folder that fails to list is skipped, and its siblings are still counted.
                try {
                    List<FileItem> files = FileSystemRegistry.getFileSystem(item.getPath(), true).listFolder(item.getPath());
                    if (files != null) {
                        for (FileItem i : files) {
                            if (worker.equals(owner.sizeThread) && !worker.isInterrupted()) {
                                countItem(i);
                            } else {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                owner.totalSize += item.getSize();
                owner.counts.x++;
                String size = owner.formatSize(owner.totalSize);
                String count = FileUtils.formatCount(owner.counts);
                long now = System.currentTimeMillis();
                if (now - lastUpdate > 100) {
                    lastUpdate = now;
                    owner.handler.removeCallbacksAndMessages(null);
                    owner.handler.post(new ProgressUpdater(this, size, count));
                }
            }
        }
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        owner.totalSize = 0;
        // x counts files, y folders; y starts at -1 so the root folder itself is not counted
        owner.counts = new Point(0, -1);
        countItem(rootItem);
        String size = owner.formatSize(owner.totalSize);
        // An empty root folder ends at 0 files and 0 folders and shows the no-item text, while a
        // single-file root gives 1 file and -1 folders and still formats the counts.
        String count = (owner.counts.x > 0 || owner.counts.y > 0) ? FileUtils.formatCount(owner.counts) : StringResources.getPlainString(R.string.no_item);

        owner.handler.removeCallbacksAndMessages(null);
        owner.handler.post(new FinalCountUpdater(this, size, count));
    }
}
