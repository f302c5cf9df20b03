/*
 * Runs on the UI thread after each saved file. It announces the path to ServerBroadcaster,
 * refreshes that file's listing entry and advances the progress dialog; for example, the second of
 * four files gives setPercent(2, 4).
 */
package com.android.mixplorer;

import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.menu.FileTypes;

import java.io.File;

class FileSavedRunnable implements Runnable {
    final SaveTagsTask parent;
	final String path;
	final int index;
	final long total;

    FileSavedRunnable(SaveTagsTask saveTagsTask, String path, int index, long total) {
        parent = saveTagsTask;
		this.path = path;
		this.index = index;
		this.total = total;
    }

    @Override
    public void run() {
		ServerBroadcaster.notifyAdded(path);
		FileTypes.refreshFile(LocalFileSystem.toFileItem(new File(path)), false);
        parent.owner.host.settings.setPercent(index, total);
    }

}
