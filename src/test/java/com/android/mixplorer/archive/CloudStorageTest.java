package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;

import cloudstub.CloudServer;
import cloudstub.HubicSite;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * hubiC and MEGA against their replacements (stubs/cloudstub) on this machine, added and signed in
 * from the server list, their commands run from the browse screen, as CloudTest does for the others.
 */
@RunWith(CloudTest.Runner.class)
public class CloudStorageTest {
	private final CloudServer server = new CloudServer();
	private File home;
	private File cloud;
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
		server.add(new HubicSite(cloud), HubicSite.HOSTS);
		server.start(443, RuntimeEnvironment.getApplication().getCacheDir());
		activity = (app = AppHost.start(null)).get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
		server.stop();
	}

	@Test
	public void hubicSignsInAndRunsFileCommands() throws Exception {
		add("hubiC", "hubic://me");
		signIn();
		runFileCommands();
	}

	/** A folder's rename, copy and move carry the objects below it (Swift keeps each object apart). */
	@Test
	public void hubicRenamesCopiesAndMovesAFolderWithItsObjects() throws Exception {
		new File(cloud, "A/inner").mkdirs();
		write(new File(cloud, "A/inner/x.txt"), "deep");
		new File(cloud, "B").mkdir();
		add("hubiC", "hubic://me");
		signIn();
		browse.rename(items(activity, "A"));
		ok(R.string.enter_name, "C");
		assertEquals("deep", read(await(new File(cloud, "C/inner/x.txt"), true)));
		assertFalse(new File(cloud, "A").exists());

		browse.copy(items(activity, "C"), false);
		pasteInto("B");
		assertEquals("deep", read(await(new File(cloud, "B/C/inner/x.txt"), true)));
		assertTrue(new File(cloud, "C/inner/x.txt").exists());

		browse.openPath("hubic://me");
		await(activity, "C");
		browse.move(items(activity, "B"), false);
		pasteInto("C");
		assertFalse(await(new File(cloud, "B"), false).exists());
		assertEquals(List.of("x.txt"), List.of(new File(cloud, "C/B/C/inner").list()));
	}

	/**
	 * From the browse screen: upload, new folder, rename, delete and download, each checked in the
	 * replacement's folder.
	 */
	private void runFileCommands() throws Exception {
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		browse.openPath(home.getPath());
		AppHost.idle();
		browse.copy(items(activity, "up #1.txt"), false);
		browse.openPath("hubic://me");
		await(activity, "a b#%'.txt");
		paste();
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
		paste();
		assertEquals("hello cloud", read(await(new File(home, "a b#%'.txt"), true)));
	}

	// ---------------------------------------------------------------- helpers

	/** The server list's Add, the cloud called name, its address typed in (trusting the replacement's certificate), Save, then open it. */
	private void add(String name, String address) throws Exception {
		Method add = BrowseController.class.getDeclaredMethod("addCloud", BrowseController.class, ListItem.class,
				ProtocolHandler.class, FileListView.class);
		add.setAccessible(true);
		add.invoke(null, browse, null, null, null);
		AppHost.idle();
		ListView clouds = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < clouds.getCount(); i++) {
			if (name.equals(String.valueOf(((ListItem) clouds.getItemAtPosition(i)).getTitle()))) {
				clouds.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.network_server)).setText(address);
		((EditText) dialog.findViewById(R.id.network_advanced)).setText("trust=true");
		ok(R.id.ok, "");
		browse.showServers(browse.getCurrentList(), null, false);
		ListView servers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		servers.performItemClick(servers.getChildAt(0), 0, 0);
		AppHost.idle();
	}

	/** Answers the login prompt, then plays the browser: the authorize page's redirect goes to the dialog's WebView client. */
	private void signIn() throws Exception {
		ok(R.id.ok, "");
		WebView web = null;
		for (int i = 0; i < 40 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
			AppHost.idle();
			web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		}
		HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setHostnameVerifier((host, session) -> true);
		page.setSSLSocketFactory(trustAll());
		page.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
		shadowOf(web).getWebViewClient().onPageFinished(web, page.getHeaderField("Location"));
		for (int i = 0; i < 40 && AppHost.names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
	}

	private static javax.net.ssl.SSLSocketFactory trustAll() throws Exception {
		javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
		context.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) {
			}

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[0];
			}
		} }, null);
		return context.getSocketFactory();
	}

	/** Opens folder name of the current list and pastes the clipboard's task there. */
	private void pasteInto(String name) throws Exception {
		browse.openItem(browse.getCurrentList(), items(activity, name).iterator().next());
		AppHost.idle();
		paste();
	}

	private void paste() throws Exception {
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(browse.getTasks().size() - 1).sessionId);
		ok(R.id.ok, "");
	}

	/** Types text into input id of the open dialog (R.id.ok: none) and confirms it. */
	private static void ok(int id, String text) throws Exception {
		if (id != R.id.ok) {
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id, EditText.class).setText(text);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	/** Waits up to about 20 s for the operation threads to make file exist (or be gone). */
	private static File await(File file, boolean exists) throws Exception {
		for (int i = 0; i < 40 && file.exists() != exists; i++) {
			AppHost.idle();
		}
		return file;
	}

	/** Waits for the browse screen to list name. */
	private static void await(BrowseActivity activity, String name) throws Exception {
		for (int i = 0; i < 40 && !AppHost.names(activity).contains(name); i++) {
			AppHost.idle();
		}
	}
}
