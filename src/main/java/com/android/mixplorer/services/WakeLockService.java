/*
 * Holds one CPU wake lock and one Wi-Fi lock in static fields shared by every subclass instance.
 * Each lock is created on its first acquire and set as non-reference-counted, so one release frees
 * it however many acquires came before. Release also clears the field, so the next acquire builds
 * a fresh lock.
 */
package com.android.mixplorer.services;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

abstract class WakeLockService extends Service {

	private static final String logTag = WakeLockService.class.getSimpleName();

	private static PowerManager.WakeLock wakeLock;

	private static WifiManager.WifiLock wifiLock;

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void acquireWifiLock(String logTag) {
		if (wifiLock == null) {

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			int lockMode;
			// API level 13 and later use the high-performance Wi-Fi mode.
			if (Build.VERSION.SDK_INT >= 13) {
				lockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			} else {
				lockMode = WifiManager.WIFI_MODE_FULL;
			}

			wifiLock = wifiManager.createWifiLock(lockMode, logTag);
			wifiLock.setReferenceCounted(false);
		}

		wifiLock.acquire();
	}

	/**
	 * lockScreen matters only when the lock is first created; a later call reuses the existing
	 * lock whatever the flag says.
	 */
	public void acquireWakeLock(String logTag, boolean lockScreen) {
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			int lockFlags = PowerManager.PARTIAL_WAKE_LOCK;
			if (lockScreen)
				lockFlags = PowerManager.FULL_WAKE_LOCK;

			wakeLock = pm.newWakeLock(lockFlags, logTag);
			wakeLock.setReferenceCounted(false);
		}

		wakeLock.acquire();
	}

	public void releaseWifiLock(boolean force) {

		// force releases the lock even when it is not held.
		if (wifiLock != null && (force || wifiLock.isHeld())) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	public void releaseWifiLockIfHeld() {
		releaseWifiLock(false);
	}
}
