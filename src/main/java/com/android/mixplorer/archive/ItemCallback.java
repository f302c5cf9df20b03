/*
 * Single-method callback; SmbFileSystem.search hands one to SmbSearcher along with the query.
 */
package com.android.mixplorer.archive;

import com.android.mixplorer.FileItem;

/**
 * Receives each item a search finds.
 */
public interface ItemCallback {

	void onItemReceived(FileItem item);
}
