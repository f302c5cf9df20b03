/*
 * Computes the second hash of the fragment's current file and posts it to the fragment's handler.
 * For non-root, remote or archive paths it first blocks on the shared lock until the first hash
 * task sets firstHashDone, so the two never read that file's stream at once.
 */
package com.android.mixplorer.dialogs;

import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.HashUtils;

class WaitingHashTask implements Runnable {
	final HashFragment owner;

	WaitingHashTask(HashFragment target) {
		owner = target;
	}

	@Override
	public void run() {
		final String path = owner.current.getPath();
		// Wait until the first hash task is done, unless it is done already
		if (!owner.current.isRoot || FileUtils.isRemotePath(path) || FileUtils.isArchive(path)) {
			synchronized (owner.lock) {
				try {
					// The loop guards against spurious wakeups, and an interrupt returns early, so
					// no second hash is posted.
					while (!owner.firstHashDone) {
						owner.lock.wait();
					}
				} catch (InterruptedException ignore) {
					return;
				}
			}
		}
		
		String hash;
		// Local root paths outside remote, archive and protected areas read from history, and
		// every other path is streamed from offset zero.
		if (owner.current.isRoot && !FileUtils.isRemotePath(path) && !FileUtils.isArchive(path) && !FileUtils.isProtectedPath(path)) {
			hash = AppImpl.history.secondHash(path);
		} else {
			hash = HashUtils.secondHash(FileSystemRegistry.findFileSystem(path).openStream(owner.current, 0L), true);
		}
		
		// A null or empty result is shown as the unknown text.
		if (TextUtils.isEmpty(hash)) {
			hash = StringResources.getPlainString(R.string.unknown);
		}

		owner.handler.post(new WaitingHashResultUpdater(this, hash));
	}

}
