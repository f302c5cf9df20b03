/*
 * Sets up and tears down each cloud test and carries the steps the cloud tests share. start()
 * writes a file to upload into external storage, gives that storage room, lets the subclass fill
 * the served folder and register its sites, then starts the HTTPS server and only after it the
 * app. close() undoes this in reverse. signIn plays the browser for web sign-in: it fetches the
 * authorize page itself, trusting the keystore that server.start returned, and hands the callback
 * to the app's WebView client. pasteInto and paste finish clipboard tasks by confirming the paste
 * dialog.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.archive.CloudTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;

import cloudstub.CloudServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the cloud tests share: a file to upload in the home folder, the folder that the clouds'
 * replacements (stubs/cloudstub) serve, one HTTPS server on 443 for their host names (the test
 * run's hosts file points them at 127.0.0.1), and the app started.
 */
@RunWith(CloudFixture.Runner.class)
public abstract class CloudFixture {

	/** Leaves org.apache.http to the class path, where HttpClient's jar stands before android-all's legacy copies. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> type) throws InitializationError {
			super(type);
		}

		/**
		 * Without this, the instrumenting class loader would load org.apache.http from
		 * android-all; with the package left out, those classes come from the test class path.
		 */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/**
	 * Each test gets its own server, because JUnit builds a new instance per test; addSites fills
	 * it before start() starts it.
	 */
	final CloudServer server = new CloudServer();
	File home;
	File cloud;
	File keystore;
	ActivityController<BrowseActivity> app;
	BrowseActivity activity;
	BrowseController browse;

	/** Puts the class's files in cloud and adds its clouds' replacements to server. */
	abstract void addSites() throws Exception;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		cloud = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
		cloud.mkdirs();
		// Written before the app starts, so home lists it; the subclasses put it on the clipboard
		// by this name.
		write(new File(home, "up #1.txt"), "sent up");
		// The storage has room, as on a device (Robolectric's StatFs reports none by default).
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		addSites();
		// The returned keystore holds the server's certificate; signIn loads it with
		// CloudServer.PASSWORD, so it must be kept for the whole test.
		keystore = server.start(443, RuntimeEnvironment.getApplication().getCacheDir());
		// The controller is kept in app so close() can hand it to AppHost.close.
		activity = (app = AppHost.start(null)).get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		// The app closes first, then the server stops, the reverse of start().
		AppHost.close(app);
		server.stop();
	}

	/**
	 * Answers the login prompt, then plays the browser of the sign-in page: follows the
	 * authorize address (its spaces escaped, as a browser sends them) to the callback and hands
	 * that page to the dialog's WebView client. When forged is given, its first match in the
	 * callback is replaced by forgery (a code or verifier the server never gave).
	 */
	void signIn(String forged, String forgery) throws Exception {
		ok(R.id.ok, "");
		WebView web = null;
		// This waits up to 40 idle passes for the dialog's WebView to exist and to have loaded the
		// authorize address; if it never does, the next line throws on a null.
		for (int i = 0; i < 40 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
			AppHost.idle();
			web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		}
		// For example, an address containing "a b" is requested as "a%20b".
		HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20")).openConnection();
		// This builds a TLS context that trusts only the certificates in keystore; it is set on
		// this one connection, and the default socket factory stays untouched.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			trusted.load(in, CloudServer.PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		page.setSSLSocketFactory(context.getSocketFactory());
		// Redirects are not followed, so the 302 and its Location, the callback address the app
		// waits for, can be read here.
		page.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		// A cookie set by the sign-in page is stored for the callback address, as a browser would
		// keep it.
		if (page.getHeaderField("Set-Cookie") != null) {
			CookieManager.getInstance().setCookie(callback, page.getHeaderField("Set-Cookie"));
		}
		if (forged != null) {
			// replaceFirst reads forged as a regular expression; for example,
			// "oauth_verifier=[^&]*" swaps the verifier's value up to the next '&'.
			callback = callback.replaceFirst(forged, forgery);
		}
		// The app's WebView client gets the callback as if the WebView had finished loading it.
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		// A refused sign-in leaves the list empty; the loop then just runs out after 40 passes,
		// and the test's own assertions decide.
		for (int i = 0; i < 40 && AppHost.names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
	}

	/** Opens folder name of the current list and pastes the clipboard's task there. */
	void pasteInto(String name) throws Exception {
		// This opens the first listed item with that name.
		browse.openItem(browse.getCurrentList(), items(activity, name).iterator().next());
		AppHost.idle();
		paste();
	}

	/** Pastes the clipboard's latest task into the current folder. */
	void paste() throws Exception {
		// The latest task is the last in getTasks; ok confirms the paste dialog.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(browse.getTasks().size() - 1).sessionId);
		ok(R.id.ok, "");
	}
}
