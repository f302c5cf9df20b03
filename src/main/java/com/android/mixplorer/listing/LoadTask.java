/*
 * Pairs a file with the view that asked for it and the cache that queued it, for LoadWorker to
 * process.
 */
package com.android.mixplorer.listing;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;

class LoadTask {

    final AdapterCache loader;

    FileItem file;

    FileItemView view;

    public LoadTask(AdapterCache loader, FileItem file, FileItemView view) {
        this.loader = loader;
        this.file = file;
        this.view = view;
    }

}
