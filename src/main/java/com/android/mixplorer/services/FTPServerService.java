/*
 * Starts and stops an FTP server from widget taps and the notification: onStart reads the FTP
 * settings, builds the server in createServer, starts it, takes the Wi-Fi and wake locks and posts
 * the notification, while a tap on a running server stops the service instead. The static
 * ftpServer and running fields carry the state between service instances and the static helpers.
 * running turns true only after every start step has succeeded. Each start or stop ends in
 * updateWidgetState, so the widgets and ServerConfigActivity follow the server. onDestroy stops
 * the server and calls restart to drop the locks, the widgets' on state and the notification.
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

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.FtpWidgetConfig;
import com.android.mixplorer.activities.ServerConfigActivity;
import com.android.mixplorer.activities.ServerType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.widgets.FTPServerWidgetProvider;
import com.android.util.HashUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP server (Apache FtpServer) on the device's LAN address, run like HTTPServerService:
 * intents with appWidgetId 132465 toggle it, and the settings of ServerType.FTP give the home
 * folder, the login and the port (2121 by default). The stored password is the HashUtils hash of
 * the one typed in the settings, so a login is checked by hashing the typed password. Without a
 * username the server takes anonymous logins.
 */
public class FTPServerService extends WakeLockService {

	/**
	 * Static so that isRunning and shutdown can answer without a service instance; it keeps the
	 * last created server even after that server is stopped.
	 */
	private static FtpServer ftpServer;

	/**
	 * Set true only at the end of a successful start in onStart, and false in onCreate and
	 * onDestroy.
	 */
	private static boolean running;

	/**
	 * The toggle button sends this service an intent carrying id 132465, the one onStart acts on,
	 * so each tap starts or stops the server; started picks the icon, and a key of any other type
	 * updates nothing.
	 */
	public static void updateWidget(Context context, AppWidgetManager m, Object key, boolean started) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_http);

		Intent intentUpdate = new Intent(context, FTPServerService.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
		remoteViews.setOnClickPendingIntent(R.id.widget_toggle,
				PendingIntent.getService(context, 132465, intentUpdate, 0));

		BitmapFactory.Options options = new BitmapFactory.Options();
		// On SDK 9 or lower the icons are decoded as ARGB_4444, two bytes per pixel instead of the
		// default four.
		if (FileUtils.getSdkVersion() <= 9) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		remoteViews.setImageViewBitmap(R.id.widget_http_switch,
				started ? ThemeManager.loadBitmap(R.drawable.icon_widget_server_on, options)
						: ThemeManager.loadBitmap(R.drawable.icon_widget_server_off, options));

		// A ComponentName updates every widget of the provider, an Integer updates one widget id.
		if (key instanceof ComponentName) {
			m.updateAppWidget((ComponentName) key, remoteViews);
		} else if (key instanceof Integer) {
			m.updateAppWidget((Integer) key, remoteViews);
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as one
	 * service instance.
	 */
	private final BroadcastReceiver mediaReceiver = new MediaUnmountedReceiver(this);

	@SuppressWarnings("deprecation")
	private void showNotification(String host, int port) {

		Notification notification = new Notification(R.drawable.notification_server,
				StringResources.getFormattedString(R.string.x_started, StringResources.getPlainString(R.string.ftp_server)),
				System.currentTimeMillis());

		Intent intent = new Intent(this, FtpWidgetConfig.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pe = PendingIntent.getActivity(this, 0, intent, 0);

		String url = "ftp://" + host + (port == 21 ? "" : ":" + port);

		notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(StringResources.getPlainString(R.string.ftp_server)).setContentText(url).setContentIntent(pe).build();
		// The ongoing flag keeps the notification from being cleared by the user while the server
		// runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		if (FileUtils.getSdkVersion() >= 16) {
			notification.priority = Notification.PRIORITY_MAX;
		}
		// Both paths use id 132465, the same id shutdown passes to cancelNotification.
		if (!FileUtils.isLegacyNotificationMode()) {
			startForeground(132465, notification);
		} else {
			AppImpl.showNotification(132465, notification);
		}
		updateWidgetState(true);
	}

	/**
	 * Refreshes every widget of FTPServerWidgetProvider; without an AppWidgetManager the widgets
	 * are skipped, but ServerConfigActivity is still told the state.
	 */
	private static void updateWidgetState(boolean on) {
		AppWidgetManager m = AppWidgetManager.getInstance(AppImpl.appContext);
		if (m != null) {
			ComponentName thisWidget = new ComponentName(AppImpl.appContext, FTPServerWidgetProvider.class);
			updateWidget(AppImpl.appContext, m, thisWidget, on);
		}
		ServerConfigActivity.showState(ServerType.FTP, on);
	}

	public static boolean isRunning() {
		// Both checks are needed because ftpServer stays set after the server is stopped, and only
		// running tells a stopped server from a live one.
		return (null != ftpServer && running);
	}

	/** Stops the service if the server runs, and resets the widgets and the notification. */
	public static void shutdown() {
		// stopService is only called while running, but the widget reset and the notification
		// cancel always happen, so calling this when stopped still clears stale state.
		if (isRunning()) {
			Intent intentUpdate = new Intent(AppImpl.appContext, FTPServerService.class);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
			AppImpl.appContext.stopService(intentUpdate);
		}
		updateWidgetState(false);
		AppImpl.cancelNotification(132465);
	}

	/**
	 * Returns everything to the stopped state: shutdown, then the Wi-Fi and wake locks are
	 * released.
	 */
	public void restart() {
		shutdown();
		releaseWifiLockIfHeld();
		releaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// No binding; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reset for each new instance, since the static can outlive a destroyed one.
		running = false;

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Unmount broadcasts carry file: data, and a filter without a data scheme would match none
		// of them.
		mediaFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			ftpServer.stop();
			// running is cleared before restart, so the shutdown inside it sees the server stopped
			// and does not call stopService on a service already being destroyed; it only resets
			// the widgets and the notification.
			running = false;
			unregisterReceiver(mediaReceiver);
			restart();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Only intents carrying id 132465 act; a null intent or any other id is ignored.
		if (intent != null && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == 132465) {

			InetAddress inetAddress = FileUtils.getLocalAddress();
			// Without a LAN address there is nothing to bind to, so the service stops and the
			// widget stays off.
			if (inetAddress == null) {
				FileUtils.showToast(R.string.check_connection);
				restart();
				return;
			}

			final String inetAddr = inetAddress.getHostAddress();

			// A toggle while running stops the server: restart calls shutdown, stopService
			// follows, and onDestroy stops the server.
			if (isRunning()) {
				restart();
			} else {
				String home = FtpWidgetConfig.getSetting("home", ServerType.FTP);
				if (TextUtils.isEmpty(home)) {
					home = Environment.getExternalStorageDirectory().getAbsolutePath();
				}

				String username = FtpWidgetConfig.getSetting("username", ServerType.FTP);
				String passwordHash = FtpWidgetConfig.getSetting("password", ServerType.FTP);

				String portPref = FtpWidgetConfig.getSetting("port", ServerType.FTP);
				if (TextUtils.isEmpty(portPref)) {
					// An empty port setting falls back to 2121.
					portPref = "2121";
				}
				int port = Integer.parseInt(portPref);

				File homeDir = new File(home);
				// The home folder is checked before any locks are taken or a server is built.
				if (!homeDir.isDirectory()) {
					FileUtils.showToast(R.string.not_found);
					restart();
					return;
				}

				super.onStart(intent, startId);
				try {
					ftpServer = createServer(inetAddr, port, homeDir, username, passwordHash);
					ftpServer.start();

					acquireWifiLock("FTPServerService");
					acquireWakeLock("FTPServerService", true);
					FileUtils.log("FTP server ready");
					showNotification(inetAddr, port);
					// Set last, so a failure at any earlier step leaves it false and the catch
					// resets everything through restart.
					running = true;
				} catch (Exception e) {
					FileUtils.showToast(StringResources.getPlainString(R.string.failed) + ": " + e.getMessage());
					restart();
				}
			}
		}
	}

	/**
	 * Builds a server with one listener on the LAN address and port, and one user with write
	 * permission rooted at home, saved in a properties-based user manager.
	 */
	private static FtpServer createServer(String host, int port, File home, String username, String passwordHash) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(host);
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());

		// With an empty username, anonymous logins are enabled and the saved user is named
		// "anonymous", the name Apache FtpServer uses for such logins.
		boolean anonymous = TextUtils.isEmpty(username);
		ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
		connectionConfig.setAnonymousLoginEnabled(anonymous);
		serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		// Makes the user manager store passwords unchanged and check a typed password by its hash.
		userManagerFactory.setPasswordEncryptor(new HashedPasswords());
		UserManager userManager = userManagerFactory.createUserManager();

		BaseUser user = new BaseUser();
		user.setName(anonymous ? "anonymous" : username);
		user.setPassword(passwordHash);
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);
		serverFactory.setUserManager(userManager);

		// The server is only created here; onStart starts it.
		return serverFactory.createServer();
	}

	/**
	 * The settings already hold the hash (ServerSaveClickListener), so it is stored as it is; a
	 * typed password matches when its hash does, and an empty stored password only matches an
	 * empty one.
	 */
	private static class HashedPasswords implements PasswordEncryptor {
		@Override
		public String encrypt(String password) {
			return password;
		}

		@Override
		public boolean matches(String passwordToCheck, String storedPassword) {
			// An empty stored password, such as anonymous use without a password, accepts only an
			// empty or null typed password.
			if (TextUtils.isEmpty(storedPassword)) {
				return TextUtils.isEmpty(passwordToCheck);
			}
			// The typed password is hashed from its bytes in the platform default charset and
			// compared with the stored string; a null typed password against a non-empty stored
			// one fails.
			return passwordToCheck != null && HashUtils.hash(passwordToCheck.getBytes()).equals(storedPassword);
		}
	}
}
