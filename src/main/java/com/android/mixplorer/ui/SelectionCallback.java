/*
 * Callback for streaming selected FileItems, each through onSelected, before one onComplete.
 */
package com.android.mixplorer.ui;

import com.android.mixplorer.FileItem;

/**
 * Receives the items of a list selection as they are found, then one call when the selection is
 * finished.
 */
public interface SelectionCallback {

    void onSelected(FileItem item);

    void onComplete();
}
