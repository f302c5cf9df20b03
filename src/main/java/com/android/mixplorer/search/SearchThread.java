/*
 * Base thread for searches that holds their listener; interrupt also sets cancelled, which
 * subclasses reset when run starts.
 */
package com.android.mixplorer.search;

public class SearchThread extends Thread {
    protected boolean cancelled = false;
    protected SearchListener listener;

    public SearchThread(SearchListener searchListener) {
        this.listener = searchListener;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        this.cancelled = true;
    }
}
