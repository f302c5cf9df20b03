/*
 * Callbacks for background item loading. LoadWorker passes the listener to the file system fetch
 * and calls onItemLoaded after a load completes.
 */
package com.android.mixplorer.listing;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;

public interface ScanListener {

    void onItemLoaded(FileItem file, FileItemView view);

    void onItemUpdated(FileItem file, FileItemView view);

    void onItemRemoved(FileItem file, FileItemView view);
}
