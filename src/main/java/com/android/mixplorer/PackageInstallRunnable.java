/*
 * Installs or uninstalls each file in a set through PackageUtils, stopping at the next package
 * once the thread is interrupted. When AppImpl.history.isRootMode() is true, or when installing,
 * it shows a notification for each package and a summary with success counts. In root mode it also
 * counts failures and tells the task manager's listener about removed apps. At the end a
 * cursor-backed pane listing packages or APKs is refreshed through PackageRefreshRunnable on the
 * pane's handler.
 */
package com.android.mixplorer;

import java.util.Set;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.listing.CursorListAdapter;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.PackageListener;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

class PackageInstallRunnable implements Runnable {
	final BrowseController activity;
	final Set packages;
	final boolean installing;
	final FileListAdapter adapter;
	final FileListView pane;

	PackageInstallRunnable(BrowseController activity, Set packages, boolean installing, FileListAdapter adapter, FileListView pane) {
		this.activity = activity;
		this.packages = packages;
		this.installing = installing;
		this.adapter = adapter;
		this.pane = pane;
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		boolean processHistory = AppImpl.history.isRootMode();
		int packageCount = packages.size();
		int failCount = 0;

		for (Object obj : packages) {
			if (thread.isInterrupted()) {
				break;
			}

			FileItem file = (FileItem) obj;
			// The per-package and summary notifications share one notification id.
			if (processHistory || installing) {
				PackageUtils.showInstallNotification(PackageUtils.getAppLabelOfArchive(file.getPath(), 8192), installing,
						1111);
			}
			boolean result = PackageUtils.installOrUninstall(file.getPath(), installing);
			// Outside root mode the outcome is not tallied.
			if (!processHistory) {
				continue;
			}

			if (result) {
				// Only successful uninstalls shown in an apps path, /data/app or /system/app are
				// reported to the listener; a null listener is skipped.
				if (!installing && (FileUtils.isAppsPath(adapter.getPath()) || adapter.getPath().equals(
						"/data/app") || adapter.getPath().equals(
						"/system/app"))) {
					PackageListener listener = activity.activity.getTaskManager().getListener();
					if (listener != null) {
						listener.onFileRemoved(file);
					}
				}
			} else {
				failCount++;
			}
		}

		// Example: root mode, 3 packages, 1 failure gives format arguments (2, 3).
		if (installing || processHistory) {
			AppImpl.showNotificationWithIntent(null, StringResources.getPlainString(installing ? R.string.installation_completed
					: R.string.uninstallation_completed), StringResources.getFormattedString(installing ? R.string.installation_completed_desc
					: R.string.uninstallation_completed_desc, new Object[] { packageCount - failCount, packageCount }), R.drawable.notification,
					1111);

			if (adapter instanceof CursorListAdapter) {
				MediaCategory category = FileTypes.getCategory(UriUtils.rebuildUri(adapter.getPath()));
				if (category == MediaCategory.PACKAGE || category == MediaCategory.APK) {
					// Posted to the pane's handler so the refresh runs on the pane's thread.
					pane.handler.post(new PackageRefreshRunnable(this));
				}
			}
		}
	}
}
