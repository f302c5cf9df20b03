/*
 * Stops the owning WakeLockService on every broadcast it receives, through the reference given at
 * construction.
 */
package com.android.mixplorer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by a file server service for unmount broadcasts: when storage goes away the service
 * stops itself, and its onDestroy shuts the server down and resets the widget and notification.
 */
class MediaUnmountedReceiver extends BroadcastReceiver {
	final WakeLockService service;

	MediaUnmountedReceiver(WakeLockService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not inspected, so the filter the service registers decides which events
		// stop it.
		service.stopSelf();
	}
}
