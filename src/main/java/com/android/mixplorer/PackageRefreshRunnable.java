/*
 * Reloads the controller's current listing after a package install or uninstall.
 */
package com.android.mixplorer;

class PackageRefreshRunnable implements Runnable {
	final PackageInstallRunnable task;

	PackageRefreshRunnable(PackageInstallRunnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.refresh((String) null);
	}
}
