/*
 * Loads the contents of one list panel on a worker thread and posts the outcome back to that
 * panel's view handler. The contents come from a media cursor, a file-system search or a folder
 * listing. run() picks the source from the adapter type and the path, and reuses any cursor or
 * entries already saved in the panel state. While it loads, it counts files into counts.x and
 * folders into counts.y. It checks the worker for interruption between steps, so a cancelled load
 * posts no refresh or error. Each post to the handler first clears pending messages, so only the
 * latest refresh, error or loading runnable takes effect.
 */
package com.android.mixplorer;

import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;

import com.android.errors.ApiException;
import com.android.miwidgets.FileListView;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.archive.SearchParam;
import com.android.mixplorer.listing.CursorListAdapter;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SortMode;
import com.android.util.InterruptibleThread;
import com.android.util.UriUtils;

import java.util.List;

public class AsyncLoader implements Runnable {
    final FileListAdapter adapter;
    final String path;
    final FileListView listView;
    BrowseActivity activity;
    final String query;
    /**
     * Set at the start of run() and read by loadItem, so loadItem may only be called after run()
     * has begun.
     */
    InterruptibleThread worker;
    Cursor cursor;
    /**
     * x counts visible files and y counts visible folders; both start at zero for each loader.
     */
    final Point counts = new Point(0, 0);
    /**
     * Saved panel state; a non-null cursor or entries list in it is reused instead of being
     * queried again.
     */
    ListState result;
    final BrowseController controller;

    /**
     * The adapter and its path are captured once here, so a later path change on the adapter does
     * not affect this loader.
     */
    public AsyncLoader(BrowseActivity activity, FileListView listView, String query) {
        this.activity = activity;
        this.controller = activity.getBrowseController();
        this.listView = listView;
        this.adapter = (FileListAdapter) listView.getAdapter();
        this.path = this.adapter.getPath();
        this.query = query;
    }

    void updateView(FileListView view) {
        FileListAdapter adapter = (FileListAdapter) view.getAdapter();
        boolean isSearch = FileUtils.isSearchPath(path);
        // Passing null removes every pending callback on the handler, including a loading runnable
        // from showLoading that has not yet fired.
        view.handler.removeCallbacksAndMessages(null);
        view.handler.post(new ListRefreshRunnable(this, view, adapter, isSearch));
    }

    private void showError(final FileListView view, final Exception e) {
        final FileListAdapter adapter = (FileListAdapter) view.getAdapter();
        view.handler.removeCallbacksAndMessages(null);
        view.handler.post(new ErrorReportRunnable(this, adapter, view, e));
    }

    final void showLoading(final FileListView view) {
        FileListAdapter adapter = (FileListAdapter) view.getAdapter();
        view.handler.removeCallbacksAndMessages(null);
        // The loading view shows only after 50 ms; if a refresh or error is posted before then,
        // that post clears it and it never appears.
        view.handler.postDelayed(new ViewUpdater(this, adapter, view), 50L);
    }

    /**
     * Throws InterruptedException through rethrow when the worker was interrupted, so the method
     * needs no throws clause. Each item that shouldShowItem accepts is unchecked in the adapter
     * and counted as a folder or a file.
     */
    final void loadItem(FileListAdapter adapter, FileItem item, boolean showHidden) {
        try {
            if (worker.isInterrupted()) {
                throw new InterruptedException();
            }

            if (activity.shouldShowItem(adapter, item, showHidden)) {
                adapter.setItemChecked(item, false);
                if (item.isDirectory())
                    ++this.counts.y;
                else
                    ++this.counts.x;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void run() {
        worker = InterruptibleThread.current();
        try {
            // When the app is not running and the startup pass is null or non-empty, loading stops
            // with an ApiException that carries the query.
            if (!AppImpl.running && (AppImpl.appSettings.getStartupPass() == null || AppImpl.appSettings.getStartupPass().length() > 0)) {
                throw new ApiException(query);
            }

            result = activity.getBrowseController().getPanelState(listView);
            Uri uri = UriUtils.rebuildUri(path);
            adapter.setFileManager((SortMode) AppImpl.settings.getPreference(path, MenuType.SORT));
            boolean showHidden = AppImpl.settings.getPreference(path, MenuType.HIDDEN).equals(true);

            if (adapter instanceof CursorListAdapter) {
                MediaCategory category = FileTypes.getCategory(uri);
                adapter.setDisplayOptions(category);

                // The four zero longs are passed unchanged. The search text comes from the URI's
                // TEXT parameter.
                cursor = (result.cursor != null) ? result.cursor : activity.getBrowseController()
                        .getFileTypes().query(category, adapter.getFileManager(), adapter.getSavedQuery(),
                                AppImpl.appSettings.getMediaOptions(), 0L, 0L, 0L, 0L, uri.toString(),
                                uri.getQueryParameter(SearchParam.TEXT.toString()));

                // A null cursor leaves both counts at zero. Otherwise every row counts as a folder
                // when the adapter lists folders only, and as a file when it does not.
                if (cursor == null) {
                    this.counts.y = 0;
                    this.counts.x = 0;
                } else if (((CursorListAdapter) adapter).foldersOnly) {
                    this.counts.y = cursor.getCount();
                } else {
                    this.counts.x = cursor.getCount();
                }
            } else if (FileUtils.isSearchPath(path) && result.entries == null) {
                // Take the part of the search URI in front of its query
                String searchPath = uri.toString().substring(0, uri.toString().indexOf("?") - 1);
                // The substring also drops the character just before '?'. For "/?text=a", indexOf
                // gives 1 and substring(0, 0) is empty, which becomes "/". A trailing slash is
                // removed from any other result.
                if (searchPath.equals("")) {
                    searchPath = "/";
                } else if (!searchPath.equals("/") && searchPath.endsWith("/")) {
                    searchPath = searchPath.substring(0, searchPath.length() - 1);
                }

                // Long.parseLong and Integer.parseInt throw NumberFormatException when a parameter
                // is missing, and that lands in the catch below. MODE is used as an index into
                // SearchMode.values().
                FileSystemRegistry.getFileSystem(searchPath, true).search(searchPath,
                        uri.getQueryParameter(SearchParam.TEXT.toString()),
                        Boolean.parseBoolean(uri.getQueryParameter(SearchParam.RECURSIVELY.toString())),
                        SearchMode.values()[Integer
                                .parseInt(uri.getQueryParameter(SearchParam.MODE.toString()))],
                        null, false,
                        Long.parseLong(uri.getQueryParameter(SearchParam.BEFORE.toString())),
                        Long.parseLong(uri.getQueryParameter(SearchParam.AFTER.toString())),
                        Long.parseLong(uri.getQueryParameter(SearchParam.BIGGER.toString())),
                        Long.parseLong(uri.getQueryParameter(SearchParam.SMALLER.toString())),
                        new ResultCallback(this, showHidden));

                // The panel is refreshed only when the search ended without interruption.
                if (!worker.isInterrupted()) {
                    activity.getBrowseController().refreshPanel(listView, false);
                }

                cursor = null;
            } else {
                // A null listing skips both the loop and the refresh, but the view is still
                // updated below.
                List entries = (result.entries != null) ? result.entries : FileSystemRegistry.getFileSystem(path, true).listFolder(path);
                if (entries != null) {
                    for (FileItem item : (List<FileItem>) entries) {
                        if (!worker.isInterrupted()) {
                            loadItem(adapter, item, showHidden);
                        } else {
                            // Returning here leaves without posting any refresh or error for this
                            // cancelled load.
                            return;
                        }
                    }

                    if (!worker.isInterrupted()) {
                        activity.getBrowseController().refreshPanel(listView, false);
                    }
                }

                cursor = null;
            }

            if (!worker.isInterrupted()) {
                updateView(listView);
            }
        } catch (Exception e) {
            // Errors from an interrupted load are dropped. For a search path the adapter keeps its
            // contents, so results found before the failure stay visible.
            if (!worker.isInterrupted()) {
                if (!FileUtils.isSearchPath(path)) {
                    adapter.reset();
                }

                showError(listView, e);
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
