/*
 * Computes the first hash of the fragment's current file, wakes any thread waiting on the shared
 * lock, and posts the result to the fragment's handler.
 */
package com.android.mixplorer.dialogs;

import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.HashUtils;

class HashTask implements Runnable {

	final HashFragment owner;

	HashTask(HashFragment target) {
		owner = target;
	}

	@Override
	public void run() {
		final String path = owner.current.getPath();
		String hash;
		// Local root paths that are not remote, archive or protected come from history, and the
		// rest are streamed from offset zero.
		if (owner.current.isRoot && !FileUtils.isRemotePath(path) && (!FileUtils.isArchive(path)) && !FileUtils.isProtectedPath(path)) {
			hash = AppImpl.history.firstHash(path);
		} else {
			hash = HashUtils.firstHash(FileSystemRegistry.findFileSystem(path).openStream(owner.current, 0L), true);
		}
		
		// Wake the task that waits for this one to finish reading
		synchronized (owner.lock) {
			// The flag is set under the lock, so a waiter arriving after notifyAll still sees
			// completion.
			owner.firstHashDone = true;
			owner.lock.notifyAll();
		}

		// A null or empty result is shown as the unknown text.
		if (TextUtils.isEmpty(hash)) {
			hash = StringResources.getPlainString(R.string.unknown);
		}

		owner.handler.post(new HashResultUpdater(this, hash));
	}
}
