/*
 * Runs the FTP and HTTP server services end to end. Setup writes a share folder and reserves a
 * free port. Each test stores settings through ServerConfigActivity.putSetting, starts a service
 * with run, and then talks to it over real loopback sockets with HttpURLConnection or Commons Net
 * FTPClient. The widget tests bind a widget id, drive the configure page, and read the views that
 * the providers push through the shadowed AppWidgetManager. The service field carries the one
 * started controller between run calls and teardown.
 */
package com.android.mixplorer.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.FtpWidgetConfig;
import com.android.mixplorer.activities.HttpWidgetConfig;
import com.android.mixplorer.activities.ServerConfigActivity;
import com.android.mixplorer.activities.ServerType;
import com.android.mixplorer.services.FTPServerService;
import com.android.mixplorer.services.HTTPServerService;
import com.android.mixplorer.widgets.FTPServerWidgetProvider;
import com.android.mixplorer.widgets.HTTPServerWidgetProvider;
import com.android.util.Base64Utils;
import com.android.util.HashUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The FTP and HTTP servers, with clients on the loopback address the services bind under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServersTest.ProviderWidgets.class)
public class ServersTest {

	/**
	 * Robolectric leaves an update by provider to a system service that it lacks; this hands it to
	 * each of the provider's widgets, as the system does.
	 */
	@Implements(AppWidgetManager.class)
	public static class ProviderWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// getAppWidgetIds returns the ids bound by placeWidget, so views pushed for the whole
			// provider reach the widget that widgetBitmap and the toggle tests look up by id.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private File home;
	private int port;
	/**
	 * Holds the controller of the service the test started. Tests that destroy it themselves set
	 * it back to null, so stop does not destroy it a second time.
	 */
	private ServiceController<? extends Service> service;

	@Before
	public void fill() throws Exception {
		home = new File(Environment.getExternalStorageDirectory(), "share");
		new File(home, "sub").mkdirs();
		// The 11 bytes of a.txt back the range test, where offset 6 starts the word "world".
		AppHost.write(new File(home, "a.txt"), "hello world");
		AppHost.write(new File(home, "sub/b.txt"), "bee");
		// Binding port 0 lets the system pick a free port. Closing the socket at once leaves that
		// port for the service to bind from its settings.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Runs the service for an intent that the widget or the page started, as the device does. */
	@SuppressWarnings("unchecked")
	private <T extends Service> T run(Class<T> type, Intent intent) {
		// The first call builds and creates the service. Later calls reuse the same controller, so
		// a second widget tap reaches the running instance as a new start command, as on a device.
		ServiceController<T> controller = service == null ? Robolectric.buildService(type, intent).create()
				: (ServiceController<T>) service;
		// The flags are 0 and the start id is 1; the returned controller is kept so that teardown
		// can destroy it.
		service = controller.withIntent(intent).startCommand(0, 1);
		return controller.get();
	}

	/** The last intent that started this service (the pages also start OperationService). */
	private Intent started(Class<?> type) {
		Intent found = null;
		// The loop keeps overwriting found, so the last matching start wins; the result is null
		// when the service was never started.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			found = type.getName().equals(intent.getComponent().getClassName()) ? intent : found;
		}
		return found;
	}

	private boolean listening() {
		// A connect succeeds only while something accepts on the port, and try-with-resources
		// closes the probe at once.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** MINA closes the stopped server's socket on its own thread, so this gives it a few seconds. */
	private boolean stillListening() throws InterruptedException {
		// Up to 50 probes 100 ms apart give the socket about five seconds to close before the
		// final check decides.
		for (int i = 0; i < 50 && listening(); i++) {
			Thread.sleep(100);
		}
		return listening();
	}

	private void settings(ServerType type, String user, String password) {
		ServerConfigActivity.putSetting("home", home.getPath(), type);
		// The port is stored as text, like the other settings.
		ServerConfigActivity.putSetting("port", "" + port, type);
		ServerConfigActivity.putSetting("username", user, type);
		ServerConfigActivity.putSetting("password", password, type);
	}

	private HttpURLConnection get(String path, String auth) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (auth != null) {
			// Basic authentication sends "user:password" in Base64. A null auth sends no header,
			// which lets tests check the refusal path.
			c.setRequestProperty("Authorization", "Basic " + Base64Utils.encode(auth.getBytes()));
		}
		return c;
	}

	private static String body(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A widget id that the launcher bound to the provider before it opened the configure page. */
	private int placeWidget(Class<?> provider) {
		// Any fixed id works, since each test binds only one widget.
		int id = 7;
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, provider));
		return id;
	}

	private int widgetBitmap(int id) {
		// The FTP widget's layout also uses the widget_http_switch image id, so this helper serves
		// both providers.
		ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_http_switch);
		// getCreatedFromResId gives the drawable resource the bitmap was decoded from, so the test
		// can compare the result with the R.drawable ids of the on and off icons.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void httpListsDownloadsWithRangeAndRefusesWithoutLogin() throws Exception {
		// The HTTP password setting is stored Base64-coded, while the FTP test stores
		// HashUtils.hash of the password.
		settings(ServerType.HTTP, "u", Base64Utils.encode("p".getBytes()));
		run(HTTPServerService.class, new Intent(app, HTTPServerService.class).putExtra("appWidgetId", 132466));
		// Both a missing header and a wrong password must get 401.
		assertEquals(401, get("/", null).getResponseCode());
		assertEquals(401, get("/", "u:x").getResponseCode());
		String listing = body(get("/", "u:p").getInputStream());
		assertTrue(listing, listing.contains("a.txt") && listing.contains("sub/"));
		assertTrue(body(get("/sub/", "u:p").getInputStream()).contains("b.txt"));
		HttpURLConnection range = get("/a.txt", "u:p");
		// "bytes=6-" asks for offset 6 to the end. Traced through "hello world", that leaves
		// "world", served as 206 Partial Content.
		range.setRequestProperty("Range", "bytes=6-");
		assertEquals(206, range.getResponseCode());
		assertEquals("world", body(range.getInputStream()));
	}

	@Test
	public void ftpLogsInUploadsDownloadsAndRefusesWrongPassword() throws Exception {
		// The FTP password setting is stored as a hash, not as plain text.
		settings(ServerType.FTP, "u", HashUtils.hash("p".getBytes()));
		run(FTPServerService.class, new Intent(app, FTPServerService.class).putExtra("appWidgetId", 132465));
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		// A failed login leaves the control connection open, so the same client can retry with the
		// right password.
		assertFalse(ftp.login("u", "x"));
		assertTrue(ftp.login("u", "p"));
		// Passive mode makes the client open each data connection to the server, so transfers stay
		// on the loopback address.
		ftp.enterLocalPassiveMode();
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("sent".getBytes())));
		assertEquals("sent", AppHost.read(new File(home, "up.txt")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("sub/b.txt", out));
		assertEquals("bee", out.toString());
		// A single rename both moves the file into the new folder and changes its name.
		assertTrue(ftp.makeDirectory("new") && ftp.rename("up.txt", "new/up2.txt"));
		assertEquals(1, ftp.listFiles("new").length);
		assertTrue(ftp.deleteFile("new/up2.txt"));
		assertFalse(new File(home, "new/up2.txt").exists());
		ftp.disconnect();
	}

	@Test
	public void newWidgetTapStartsAnonymousFtpAndSecondTapStops() throws Exception {
		// Empty user and password settings are what let the anonymous login below succeed.
		settings(ServerType.FTP, "", "");
		int id = placeWidget(FTPServerWidgetProvider.class);
		Robolectric.buildActivity(FtpWidgetConfig.class, new Intent().putExtra("appWidgetId", id)).setup()
				.get().findViewById(R.id.save_button).performClick();
		// Saving the configure page draws the widget in its off state before any server runs.
		assertEquals(R.drawable.icon_widget_server_off, widgetBitmap(id));
		View toggle = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_toggle);
		// A click only records the start intent; run below delivers it to the service.
		toggle.performClick();
		FTPServerService server = run(FTPServerService.class, started(FTPServerService.class));
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		assertTrue(ftp.login("anonymous", "me@home"));
		ftp.disconnect();
		assertEquals(R.drawable.icon_widget_server_on, widgetBitmap(id));
		// The foreground notification's content intent must open the configure page for this
		// server type.
		Intent page = shadowOf(shadowOf(server).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(FtpWidgetConfig.class.getName(), page.getComponent().getClassName());
		// The second tap reaches the same running instance, which then asks for its own stop.
		toggle.performClick();
		run(FTPServerService.class, started(FTPServerService.class));
		assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop and runs no lifecycle, so the test destroys the
		// service itself. It clears the field so teardown skips it.
		service.destroy();
		service = null;
		// Only after onDestroy does the widget show the off icon again.
		assertEquals(R.drawable.icon_widget_server_off, widgetBitmap(id));
		assertFalse(stillListening());
	}

	@Test
	public void settingsPageSavesThePortThatTheStartedServerListensOn() throws Exception {
		int id = placeWidget(HTTPServerWidgetProvider.class);
		ActivityController<HttpWidgetConfig> page = Robolectric.buildActivity(HttpWidgetConfig.class,
				new Intent().putExtra("appWidgetId", id)).setup();
		Activity activity = page.get();
		((EditText) activity.findViewById(R.id.home)).setText(home.getPath());
		((EditText) activity.findViewById(R.id.username)).setText("");
		((EditText) activity.findViewById(R.id.port)).setText("" + port);
		activity.findViewById(R.id.save_button).performClick();
		// The launcher expects RESULT_OK with the widget id before it keeps the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", 0));
		TextView button = activity.findViewById(R.id.stop_button);
		// The button starts the server when it is stopped and stops it when it runs; its label
		// follows that state.
		button.performClick();
		run(HTTPServerService.class, started(HTTPServerService.class));
		assertEquals(200, get("/a.txt", null).getResponseCode());
		assertEquals("Stop HTTP server", button.getText().toString());
		button.performClick();
		assertEquals(HTTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The label returns to "Start" only once the service has been destroyed, not when the stop
		// is merely asked for.
		service.destroy();
		service = null;
		assertEquals("Start HTTP server", button.getText().toString());
		// Destroying the page lets it release whatever it holds while the server state is watched.
		page.destroy();
	}

	@Test
	public void startOnABusyPortIsToldAndTheButtonShowsStopped() throws Exception {
		settings(ServerType.HTTP, "", "");
		// Holding the port on the same loopback address makes the service's bind fail.
		ServerSocket busy = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Activity activity = Robolectric.buildActivity(HttpWidgetConfig.class,
				new Intent().putExtra("appWidgetId", placeWidget(HTTPServerWidgetProvider.class))).setup().get();
		TextView button = activity.findViewById(R.id.stop_button);
		button.performClick();
		run(HTTPServerService.class, started(HTTPServerService.class));
		busy.close();
		// The toast text is passed as the assertion message, so a failure shows what was actually
		// shown.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed"));
		assertEquals("Start HTTP server", button.getText().toString());
		// After the failed bind the service must not report itself running, and the button shows
		// "Start".
		assertFalse(HTTPServerService.isRunning());
	}

	@Test
	public void storageUnmountStopsTheServer() throws Exception {
		settings(ServerType.FTP, "", "");
		FTPServerService server = run(FTPServerService.class, new Intent(app, FTPServerService.class).putExtra("appWidgetId", 132465));
		// The broadcast names the external storage root, which holds the share folder.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// The broadcast reaches its receiver only when the main looper runs.
		ShadowLooper.idleMainLooper();
		// isStoppedBySelf shows the service called stopSelf itself, rather than being stopped from
		// outside.
		assertTrue(shadowOf(server).isStoppedBySelf());
		service.destroy();
		service = null;
		// After destroy the server socket must close within the few seconds stillListening allows.
		assertFalse(stillListening());
	}

	@Test
	public void appExitStopsTheServer() throws Exception {
		settings(ServerType.HTTP, "", "");
		run(HTTPServerService.class, new Intent(app, HTTPServerService.class).putExtra("appWidgetId", 132466));
		// Taking the host through pause, stop and destroy is what must lead to a stop request for
		// the running HTTP service.
		AppHost.start(null).pause().stop().destroy();
		assertEquals(HTTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
