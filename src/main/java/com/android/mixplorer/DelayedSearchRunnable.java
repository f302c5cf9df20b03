/*
 * Keeps the search options captured when the search was requested. When the list view's handler
 * runs it, it forwards them, together with the handler's stored query, to searchFiles. No value is
 * checked here.
 */
package com.android.mixplorer;

import com.android.mixplorer.archive.SearchMode;

class DelayedSearchRunnable implements Runnable {
    final String path;
    final SearchResultHandler resultHandler;
    final boolean recursively;
    final SearchMode mode;
    final long before;
    final long after;
    final long bigger;
    final long smaller;

    DelayedSearchRunnable(final SearchResultHandler resultHandler, final String path, final boolean recursively,
            final SearchMode mode, final long before, final long after, final long bigger, final long smaller) {
        this.resultHandler = resultHandler;
        this.path = path;
        this.recursively = recursively;
        this.mode = mode;
        this.before = before;
        this.after = after;
        this.bigger = bigger;
        this.smaller = smaller;
    }

    @Override
    public void run() {
        resultHandler.owner.searchFiles(resultHandler.query, path, recursively, mode, before, after, bigger,
                smaller);
    }
}
