/*
 * Receives operation events and passes their UI work to a Handler created with the host. Progress,
 * conflict, start, path-change and finish events are each posted as runnables. Added and removed
 * files update bookmarks and matching list pages directly and post only the list refresh. Conflict
 * choices return through ConflictDialogRunnable and the supplied callback.
 */
package com.android.mixplorer;

import android.os.Handler;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.ResultCallback;
import com.android.mixplorer.menu.OperationTask;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.PackageListener;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

public class TaskHost implements PackageListener {
    final BrowseActivity activity;

    /** Set by the BrowseController once it exists (this host is made with the OperationManager, before it). */
    BrowseController controller;

    /**
     * Created in the constructor without a Looper argument, so posted runnables run on the
     * constructing thread, which must have a Looper.
     */
    private final Handler handler;

    public TaskHost(BrowseActivity browseActivity) {
        handler = new Handler();
        activity = browseActivity;
    }

    @Override
    public void onProgress(long done, long total, float speed, String label) {
        handler.post(new ProgressNotifier(this, done, total, speed, label));
    }

    @Override
    public void onFileAdded(FileItem item) {
        // A null item is ignored.
        if (item != null) {
            activity.getBrowseController().updateBookmarkState(item, false);
            int childCount = activity.getPager().getChildCount();
            // Every pager page showing the item's parent folder gets the item checked and a
            // refresh posted.
            for (int i = 0; i < childCount; ++i) {
                FileListView listView = (FileListView) activity.getPager().getPageView(i);
                FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
                if (adapter.getPath().equals(item.getParentDir())) {
                    adapter.setItemChecked(item, true);
                    handler.post(new AdapterRefresher(this, adapter, listView));
                }
            }
        }
    }

    @Override
    public void onOperation(FileItem item, FileItem item2, OperationType mode, ResultCallback callback) {
        handler.post(new ConflictDialogRunnable(this, mode, item, item2, callback));
    }

    @Override
    public void onTaskStarted(OperationTask task) {
        // The queue dialog is set up when the task has a notification or a queue exists. Otherwise
        // only a log line is written.
        if (task.notification != null || activity.getTaskManager().getQueue() != null) {
            boolean paused = task.paused;
            handler.post(new OperationDialogRunnable(this, paused, task));
            return;
        }
        FileUtils.log("Problem! Notification & Operation Dialog >> null");
    }

    @Override
    public void onPathChanged(OperationTask task, String oldPath, String newPath) {
        // The old path is stored as currentPath and the new one as lastPath before the UI is told.
        task.currentPath = oldPath;
        task.lastPath = newPath;
        handler.post(new TaskRunnableOne(this, oldPath, newPath));
    }

    @Override
    public void onTaskFinished(OperationTask task, boolean sticky, String backPath, String paths, OperationType mode, List paths2) {
        handler.post(new TaskCompletion(this, backPath, paths, sticky, mode, paths2, task));
    }

    @Override
    public void onFileRemoved(FileItem item) {
        if (item != null) {
            activity.getBrowseController().updateBookmarkState(item, true);
            int childCount = activity.getPager().getChildCount();
            for (int i = 0; i < childCount; ++i) {
                FileListView fileListView = (FileListView) activity.getPager().getPageView(i);
                FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
                if (adapter.getPath().equals(item.getParentDir())) {
                    // Removed items go through the adapter's onItemOpen, where added ones use
                    // setItemChecked.
                    adapter.onItemOpen(item);
                    handler.post(new AdapterRefreshAlt(this, adapter, fileListView));
                }
            }
        }
    }
}
