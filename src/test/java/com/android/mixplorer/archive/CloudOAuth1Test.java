package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.archive.CloudTest.add;
import static com.android.mixplorer.archive.CloudTest.await;
import static com.android.mixplorer.archive.CloudTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;

import cloudstub.CloudServer;
import cloudstub.CopySite;
import cloudstub.FourSyncSite;
import cloudstub.KuaipanSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The OAuth 1.0a cloud clients (4Sync, Copy, Kuaipan) against their replacements (stubs/cloudstub)
 * on this machine, signed in through the app's web sign-in dialog.
 */
@RunWith(CloudTest.Runner.class)
public class CloudOAuth1Test {
	private final CloudServer server = new CloudServer();
	private File home;
	private File cloud;
	private File keystore;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		cloud = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
		cloud.mkdirs();
		write(new File(home, "up #1.txt"), "sent up");
		write(new File(cloud, "a b#%'.txt"), "hello cloud");
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		server.add(new FourSyncSite(cloud), FourSyncSite.HOSTS);
		server.add(new CopySite(cloud), CopySite.HOSTS);
		server.add(new KuaipanSite(cloud), KuaipanSite.HOSTS);
		keystore = server.start(443, RuntimeEnvironment.getApplication().getCacheDir());
		activity = (app = AppHost.start(null)).get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
		server.stop();
	}

	@Test
	public void fourSyncSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("4shared", "foursync://me");
	}

	@Test
	public void copySignsInAndRunsFileCommands() throws Exception {
		runFileCommands("Copy", "copy://me");
	}

	@Test
	public void kuaipanSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("Kuaipan", "kuaipan://me");
	}

	@Test
	public void copyRefusesAForgedVerifier() throws Exception {
		add(browse, "Copy", "copy://me");
		signIn("forged");
		assertEquals(StringResources.getPlainString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertTrue(AppImpl.settings.getEntry("copy://me", MenuType.BOOKMARK).getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
	}

	@Test
	public void fourSyncSearchesTheAccountByName() throws Exception {
		assertEquals(List.of("a b#%'.txt"), search("4shared", "foursync://me", "B#"));
	}

	@Test
	public void copySearchesTheFolderByName() throws Exception {
		assertEquals(List.of("a b#%'.txt"), search("Copy", "copy://me", "B#"));
	}

	@Test
	public void copyMovesAFolderIntoAnotherAndListsItThere() throws Exception {
		new File(cloud, "A b/inner").mkdirs();
		new File(cloud, "B").mkdirs();
		add(browse, "Copy", "copy://me");
		signIn(null);
		browse.move(items(activity, "A b"), false);
		browse.openItem(browse.getCurrentList(), items(activity, "B").iterator().next());
		AppHost.idle();
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok(R.id.ok, "");
		assertTrue(await(new File(cloud, "B/A b/inner"), true).isDirectory());
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
		assertEquals(List.of("A b"), AppHost.names(activity));
	}

	@Test
	public void kuaipanCopiesAFileIntoAFolderOnTheServer() throws Exception {
		new File(cloud, "B").mkdirs();
		add(browse, "Kuaipan", "kuaipan://me");
		signIn(null);
		browse.copy(items(activity, "a b#%'.txt"), false);
		browse.openItem(browse.getCurrentList(), items(activity, "B").iterator().next());
		AppHost.idle();
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok(R.id.ok, "");
		assertEquals("hello cloud", read(await(new File(cloud, "B/a b#%'.txt"), true)));
		assertEquals("hello cloud", read(new File(cloud, "a b#%'.txt")));
	}

	/** Adds the cloud beside a second file, signs in and searches its folder for text from the browse screen. */
	private List<String> search(String name, String address, String text) throws Exception {
		write(new File(cloud, "other.txt"), "other");
		add(browse, name, address);
		signIn(null);
		browse.search(browse.getCurrentList());
		ok(R.id.input_text, text);
		for (int i = 0; i < 40 && AppHost.names(activity).size() != 1; i++) {
			AppHost.idle();
		}
		return AppHost.names(activity);
	}

	/**
	 * Adds the cloud, signs in, then from the browse screen: upload, new folder, rename, delete
	 * and download, each checked in the replacement's folder.
	 */
	private void runFileCommands(String name, String address) throws Exception {
		browse.copy(items(activity, "up #1.txt"), false);
		add(browse, name, address);
		signIn(null);
		RemoteEntry entry = AppImpl.settings.getEntry(address, MenuType.BOOKMARK);
		assertFalse(entry.getUser().isEmpty() || entry.getPassword().isEmpty());
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		// The storage bar's figures: the replacement's quota, and in use the 11 bytes it holds.
		StorageVolume volume = FileSystemRegistry.findFileSystem(address).getMetadata(address);
		assertEquals(11, volume.usedSpace);
		assertEquals(volume.totalSpace - 11, volume.freeSpace);

		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok(R.id.ok, "");
		assertEquals("sent up", read(await(new File(cloud, "up #1.txt"), true)));

		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "New dir");
		assertTrue(await(new File(cloud, "New dir"), true).isDirectory());

		browse.rename(items(activity, "up #1.txt"));
		ok(R.string.enter_name, "up #2");
		assertEquals("sent up", read(await(new File(cloud, "up #2.txt"), true)));
		assertFalse(new File(cloud, "up #1.txt").exists());

		browse.delete(items(activity, "up #2.txt"));
		ok(R.id.ok, "");
		assertFalse(await(new File(cloud, "up #2.txt"), false).exists());

		browse.copy(items(activity, "a b#%'.txt"), false);
		browse.openPath(home.getPath());
		AppHost.idle();
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(browse.getTasks().size() - 1).sessionId);
		ok(R.id.ok, "");
		assertEquals("hello cloud", read(await(new File(home, "a b#%'.txt"), true)));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Answers the login prompt, then plays the browser of the authorize page that the dialog loads
	 * (the app has fetched a request token for it): follows it to the callback and hands that page
	 * to the dialog's WebView client (a verifier, when given, stands in for the one the server sent).
	 */
	private void signIn(String verifier) throws Exception {
		ok(R.id.ok, "");
		WebView web = null;
		for (int i = 0; i < 40 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
			AppHost.idle();
			web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		}
		HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			trusted.load(in, CloudServer.PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		page.setSSLSocketFactory(context.getSocketFactory());
		page.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		if (verifier != null) {
			callback = callback.replaceFirst("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
		}
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		for (int i = 0; i < 40 && AppHost.names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
	}
}
