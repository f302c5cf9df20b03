/*
 * Hands the second hash to the owning fragment's setSha1 when run, as posted to its handler.
 */
package com.android.mixplorer.dialogs;

class WaitingHashResultUpdater implements Runnable {

	final WaitingHashTask task;
	final String hash;

	WaitingHashResultUpdater(WaitingHashTask target, String h) {
		task = target;
		hash = h;
	}

	@Override
	public void run() {
		task.owner.setSha1(hash);
	}
}
