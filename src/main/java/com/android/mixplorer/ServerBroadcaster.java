/*
 * Sends broadcasts with the action SERVER_UPDATED that carry a file URI for a path that was added
 * or removed.
 */
package com.android.mixplorer;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public enum ServerBroadcaster {

	INSTANCE;

	public static void notifyAdded(String filePath) {
		Intent intent = new Intent();
		intent.setAction("SERVER_UPDATED");
		intent.setData(Uri.fromFile(new File(filePath)));
		// Receivers tell the kind of change by which boolean extra is present.
		intent.putExtra("add", true);
		AppImpl.appContext.sendBroadcast(intent);
	}

	public static void notifyRemoved(String filePath, boolean isDir) {
		Intent intent = new Intent();
		intent.setAction("SERVER_UPDATED");
		intent.setData(Uri.fromFile(new File(filePath)));
		intent.putExtra("remove", true);
		// Only removals say whether the path was a directory.
		intent.putExtra("dir", isDir);
		AppImpl.appContext.sendBroadcast(intent);
	}
}
