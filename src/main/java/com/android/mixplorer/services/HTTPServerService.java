/*
 * Runs an embedded HTTP or HTTPS file server as a service and reflects its state in home-screen
 * widgets, a notification and the server config screen. Each start intent tagged with widget id
 * 132466 toggles the server: when running it is stopped, otherwise settings are read, a server is
 * built and started, and Wi-Fi and wake locks are taken. The static httpServer and running fields
 * are shared between the service instance and the static helpers. Stopping goes through
 * stopService, so teardown happens in onDestroy.
 */
package com.android.mixplorer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.cloud.net.http.HttpServer;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.HttpWidgetConfig;
import com.android.mixplorer.activities.ServerConfigActivity;
import com.android.mixplorer.activities.ServerType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.widgets.HTTPServerWidgetProvider;
import com.android.util.Base64Utils;

import java.io.File;
import java.net.InetAddress;

public class HTTPServerService extends WakeLockService {

	/**
	 * Shared by the static helpers and the service; isRunning needs it non-null and running true.
	 */
	private static HttpServer httpServer;

	private static boolean running;

	/**
	 * The toggle button sends a service intent carrying id 132466, which onStart treats as a
	 * toggle. A ComponentName key updates every instance of that provider, an Integer key updates
	 * one widget, and any other key updates nothing.
	 */
	public static void updateWidget(Context context, AppWidgetManager m, Object key, boolean started) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_http);

		Intent intentUpdate = new Intent(context, HTTPServerService.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
		remoteViews.setOnClickPendingIntent(R.id.widget_toggle,
				PendingIntent.getService(context, 132466, intentUpdate, 0));

		BitmapFactory.Options options = new BitmapFactory.Options();
		// On SDK 9 and below the switch icons are decoded as ARGB_4444.
		if (FileUtils.getSdkVersion() <= 9) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		remoteViews.setImageViewBitmap(R.id.widget_http_switch,
				started ? ThemeManager.loadBitmap(R.drawable.icon_widget_server_on, options)
						: ThemeManager.loadBitmap(R.drawable.icon_widget_server_off, options));

		if (key instanceof ComponentName) {
			m.updateAppWidget((ComponentName) key, remoteViews);
		} else if (key instanceof Integer) {
			m.updateAppWidget((Integer) key, remoteViews);
		}
	}

	private final BroadcastReceiver mediaReceiver = new MediaUnmountedReceiver(this);

	@SuppressWarnings("deprecation")
	private void showNotification(String host, int port, boolean isHttps) {

		Notification notification = new Notification(R.drawable.notification_server,
				StringResources.getFormattedString(R.string.x_started, StringResources.getPlainString(R.string.http_server)),
				System.currentTimeMillis());

		Intent intent = new Intent(this, HttpWidgetConfig.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pe = PendingIntent.getActivity(this, 0, intent, 0);

		String title = isHttps ? "https" : "http";
		String url = title + "://" + host + (port == (isHttps ? 443 : 80) ? "" : ":" + port);

		notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(StringResources.getPlainString(R.string.http_server)).setContentText(url).setContentIntent(pe).build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		if (FileUtils.getSdkVersion() >= 16) {
			notification.priority = Notification.PRIORITY_MAX;
		}
		// Legacy mode posts a plain notification instead of making the service foreground.
		if (!FileUtils.isLegacyNotificationMode()) {
			startForeground(132466, notification);
		} else {
			AppImpl.showNotification(132466, notification);
		}
		updateWidgetState(true);
	}

	/**
	 * Update the home screen widgets to show the server state
	 * 
	 * @param on
	 *            is the server on or off?
	 */
	private static void updateWidgetState(boolean on) {
		AppWidgetManager m = AppWidgetManager.getInstance(AppImpl.appContext);
		if (m != null) {
			ComponentName thisWidget = new ComponentName(AppImpl.appContext, HTTPServerWidgetProvider.class);
			updateWidget(AppImpl.appContext, m, thisWidget, on);
		}
		ServerConfigActivity.showState(ServerType.HTTP, on);
	}

	public static boolean isRunning() {
		return (null != httpServer && running);
	}

	/**
	 * stopService leads to onDestroy, which stops the server. The widget state and notification
	 * are reset even when nothing was running.
	 */
	public static void stopServer() {
		if (isRunning()) {
			Intent intentUpdate = new Intent(AppImpl.appContext, HTTPServerService.class);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
			AppImpl.appContext.stopService(intentUpdate);
		}
		updateWidgetState(false);
		AppImpl.cancelNotification(132466);
	}

	/**
	 * Despite its name, this only stops the server and releases both locks; nothing is started
	 * again.
	 */
	public void restart() {
		stopServer();
		releaseWifiLockIfHeld();
		releaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = false;

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media-unmounted broadcasts carry file: URIs, and the filter needs this scheme to match
		// them.
		mediaFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// running is cleared before restart, so stopServer skips stopService and only resets
			// the widgets, notification and locks. Any exception silently ends the sequence.
			httpServer.stop();
			running = false;
			unregisterReceiver(mediaReceiver);
			restart();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Intents without this id are ignored.
		if (intent != null && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == 132466) {

			InetAddress inetAddress = FileUtils.getLocalAddress();
			if (inetAddress == null) {
				FileUtils.showToast(R.string.check_connection);
				restart();
				return;
			}

			final String inetAddr = inetAddress.getHostAddress();

			// A second start while the server is running acts as the off switch.
			if (isRunning()) {
				restart();
			} else {
				String home = HttpWidgetConfig.getSetting("home", ServerType.HTTP);
				if (TextUtils.isEmpty(home)) {
					home = Environment.getExternalStorageDirectory().getAbsolutePath();
				}

				String username = HttpWidgetConfig.getSetting("username", ServerType.HTTP);

				String password = HttpWidgetConfig.getSetting("password", ServerType.HTTP);

				// The password is stored Base64-encoded and decoded here.
				if (!TextUtils.isEmpty(password))
					password = new String(Base64Utils.decode(password));

				String portPref = HttpWidgetConfig.getSetting("port", ServerType.HTTP);
				boolean isHttps = HttpWidgetConfig.getSetting("ssl", ServerType.HTTP).equals("true");

				// With no port set, the default is 8181 for HTTPS and 8080 for HTTP.
				if (TextUtils.isEmpty(portPref)) {
					if (isHttps)
						portPref = "8181";
					else
						portPref = "8080";
				}

				int port = Integer.parseInt(portPref);

				File homeDir = new File(home);
				// If home is not a directory, a toast is shown and everything is released before
				// any server is created.
				if (!homeDir.isDirectory()) {
					FileUtils.showToast(R.string.not_found);
					restart();
					return;
				}

				super.onStart(intent, startId);
				try {
					// With a username, the header is "Basic " plus Base64 of user:password, so "a"
					// and "b" give "Basic YTpi". An empty username passes null.
					httpServer = new HttpServer(inetAddr, port, homeDir, true, (!TextUtils.isEmpty(username) ? "Basic "
							+ Base64Utils.encode((username + ":" + password).getBytes()) : null), isHttps);

					httpServer.start();

					acquireWifiLock("HTTPServerService");
					acquireWakeLock("HTTPServerService", true);
					FileUtils.log("HTTP server ready");
					showNotification(inetAddr, port, isHttps);
					// running is set last, so a failure before this point leaves isRunning false.
					running = true;
				} catch (Exception e) {
					// Any failure to start shows its message and undoes the partial setup.
					FileUtils.showToast(StringResources.getPlainString(R.string.failed) + ": " + e.getMessage());
					restart();
				}
			}
		}
	}
}
