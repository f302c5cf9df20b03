/*
 * Hands a finished hash to the owning fragment's setMd5 when run, as posted to its handler.
 */
package com.android.mixplorer.dialogs;

class HashResultUpdater implements Runnable {


	final HashTask task;
	final String hash;

	HashResultUpdater(HashTask target, String h) {
		task = target;
		hash = h;
	}

	@Override
	public void run() {
		task.owner.setMd5(hash);
	}
}
