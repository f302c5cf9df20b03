/*
 * Tests eight cloud clients, each against its replacement registered in addSites over one local
 * HTTPS server. A replacement folder holds a file whose name contains characters that must be
 * escaped. runFileCommands drives every client through the same browse-screen steps, gated by
 * three flags for the features the client offers. It checks each result in the replacement's
 * folder or the home folder. Other tests cover a forged sign-in code, token refresh, log-out,
 * folder moves and certificate trust. The static helpers add and ok are shared with
 * CloudLoginTest. Native graphics mode is used so Bitmap can really encode and decode PNG pixels
 * for the thumbnail check.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.await;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.activities.ClipboardActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

import cloudstub.BaiduSite;
import cloudstub.BoxSite;
import cloudstub.DriveSite;
import cloudstub.KanboxSite;
import cloudstub.RootPathSite;
import cloudstub.OneDriveSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud clients against their replacements (stubs/cloudstub) on this machine: the test run's
 * hosts file points the clouds' host names at 127.0.0.1, where one HTTPS server answers for them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest extends CloudFixture {

	@Override
	void addSites() throws Exception {
		// The name's '#', '%' and '\'' must be escaped in request paths and queries; its content
		// is 11 bytes.
		write(new File(cloud, "a b#%'.txt"), "hello cloud");
		server.add(new OneDriveSite(cloud), OneDriveSite.HOSTS);
		server.add(new BoxSite(cloud), BoxSite.HOSTS);
		// One replacement type serves three clouds, differing only in root name and token path.
		server.add(new RootPathSite(cloud, "meocloud", "/oauth2/token"), RootPathSite.MEO_HOSTS);
		server.add(new RootPathSite(cloud, "basic", "/oauth2/access_token"), RootPathSite.VDISK_HOSTS);
		server.add(new RootPathSite(cloud, "root", "/oauth2/token"), RootPathSite.HIDRIVE_HOSTS);
		server.add(new KanboxSite(cloud), KanboxSite.HOSTS);
		server.add(new BaiduSite(cloud), BaiduSite.HOSTS);
		server.add(new DriveSite(cloud), DriveSite.HOSTS);
	}

	@Test
	public void oneDriveSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("OneDrive", "onedrive://me", true, true, true);
	}

	@Test
	public void boxSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("Box", "box://me", true, true, true);
	}

	@Test
	public void meoSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("MEO", "meo://me", true, true, true);
	}

	@Test
	public void vDiskSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("VDisk", "vdisk://me", true, true, true);
	}

	@Test
	public void kanboxSignsInAndRunsFileCommands() throws Exception {
		// Kanbox is checked without search, share link or thumbnail.
		runFileCommands("Kanbox", "kanbox://me", false, false, false);
	}

	@Test
	public void baiduSignsInAndRunsFileCommands() throws Exception {
		// Baidu searches and thumbnails but has no share link.
		runFileCommands("Baidu", "baidu://me", true, false, true);
	}

	@Test
	public void hiDriveSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("HiDrive", "hidrive://me", true, true, true);
	}

	@Test
	public void googleDriveSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("Google Drive", "drive://me", true, true, true);
	}

	/**
	 * Adds the cloud, signs in, then from the browse screen: upload, new folder, rename, delete,
	 * search, share link and a picture's thumbnail (where the client offers them), copy into the new
	 * folder and download, each checked in the replacement's folder.
	 */
	private void runFileCommands(String name, String address, boolean searches, boolean shares, boolean thumbnails)
			throws Exception {
		// Clipboard now holds local up #1.txt, pasted into the cloud root below.
		browse.copy(items(activity, "up #1.txt"), false);
		add(browse, name, address);
		signIn(null, null);
		RemoteEntry entry = AppImpl.settings.getEntry(address, MenuType.BOOKMARK);
		// Sign-in must store both a user and a password on the bookmark.
		assertFalse(entry.getUser().isEmpty() || entry.getPassword().isEmpty());
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		// The storage bar's figures: the replacement's total of 1 GiB, in use the 11 bytes it holds, free the rest.
		StorageVolume volume = FileSystemRegistry.findFileSystem(address).getMetadata(address);
		// 1L << 30 = 1073741824 bytes.
		assertEquals(1L << 30, volume.totalSpace);
		assertEquals(11, volume.usedSpace);
		assertEquals(volume.totalSpace - 11, volume.freeSpace);

		paste();
		assertEquals("sent up", read(await(new File(cloud, "up #1.txt"), true)));

		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "New dir");
		assertTrue(await(new File(cloud, "New dir"), true).isDirectory());

		browse.rename(items(activity, "up #1.txt"));
		ok(R.string.enter_name, "up #2");
		assertEquals("sent up", read(await(new File(cloud, "up #2.txt"), true)));
		// Rename must move the file, not copy it.
		assertFalse(new File(cloud, "up #1.txt").exists());

		browse.delete(items(activity, "up #2.txt"));
		ok(R.id.ok, "");
		assertFalse(await(new File(cloud, "up #2.txt"), false).exists());

		if (searches) {
			// The query "b#%" itself needs escaping; names polls until the result page shows just
			// the matching file.
			browse.searchFiles(address, "b#%", true, SearchMode.CONTAINS, 0, 0, 0, 0);
			assertEquals(List.of("a b#%'.txt"), names(List.of("a b#%'.txt")));
			browse.openPath(address);
			// Returns to the root and waits for its listing before continuing; the result is not
			// asserted.
			names(List.of("New dir", "a b#%'.txt"));
		}
		// Written straight into the replacement's folder, so the client sees it when New dir is
		// listed and fetches its thumbnail.
		png(new File(cloud, "New dir/pic.png"), Color.RED);
		browse.copy(items(activity, "a b#%'.txt"), false);
		pasteInto("New dir");
		assertEquals("hello cloud", read(await(new File(cloud, "New dir/a b#%'.txt"), true)));
		// A copy leaves its source in place.
		assertTrue(new File(cloud, "a b#%'.txt").exists());
		if (thumbnails) {
			// The picture was filled red, so its thumbnail's middle pixel must be red.
			assertEquals(Color.RED, thumbnail());
		}
		if (shares) {
			assertTrue(shareLink("a b#%'.txt").startsWith("https://"));
		}

		assertEquals("hello cloud", download("a b#%'.txt"));
	}

	@Test
	public void oneDriveRefusesAForgedSignInCode() throws Exception {
		add(browse, "OneDrive", "onedrive://me");
		// With a forged code, sign-in must fail with the failed toast and store no password.
		signIn("code=.*", "code=forged");
		assertEquals(StringResources.getPlainString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertTrue(AppImpl.settings.getEntry("onedrive://me", MenuType.BOOKMARK).getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
	}

	@Test
	public void vDiskRefreshesAnExpiredTokenBeforeEachRequest() throws Exception {
		// Registers a VDisk replacement with a token lifetime of 1, so the listing and download
		// only succeed if the client refreshes its token.
		server.add(new RootPathSite(cloud, "basic", "/oauth2/access_token").lifetime(1), RootPathSite.VDISK_HOSTS);
		add(browse, "VDisk", "vdisk://me");
		signIn(null, null);
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		assertEquals("hello cloud", download("a b#%'.txt"));
	}

	@Test
	public void aLoggedOutCloudAsksToSignInAgain() throws Exception {
		add(browse, "OneDrive", "onedrive://me");
		signIn(null, null);
		// The Menu key opens the page's main menu, where Log out is picked.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.pick(R.id.menu_log_out);
		RemoteEntry entry = AppImpl.settings.getEntry("onedrive://me", MenuType.BOOKMARK);
		// Log-out runs in the background, so the stored entry is re-read on each of up to 40 idles
		// until its password is empty.
		for (int i = 0; i < 40 && !entry.getPassword().isEmpty(); i++) {
			AppHost.idle();
			entry = AppImpl.settings.getEntry("onedrive://me", MenuType.BOOKMARK);
		}
		assertTrue(entry.getUser().isEmpty() && entry.getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
		// Signing in again must bring the listing back.
		signIn(null, null);
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
	}

	@Test
	public void oneDriveMovesAFolderIntoAnotherAndListsItThere() throws Exception {
		// A holds a subfolder, so the move must carry content.
		new File(cloud, "A/inner").mkdirs();
		new File(cloud, "B").mkdirs();
		add(browse, "OneDrive", "onedrive://me");
		signIn(null, null);
		browse.move(items(activity, "A"), false);
		pasteInto("B");
		assertTrue(await(new File(cloud, "B/A/inner"), true).isDirectory());
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
		// The page left open after the paste is B, which must now list only A.
		assertEquals(List.of("A"), AppHost.names(activity));
	}

	@Test
	public void aRejectedCertificateAsksAndTheAnswerIsRemembered() throws Exception {
		add(browse, "OneDrive", "onedrive://me");
		signIn(null, null);
		RemoteEntry entry = AppImpl.settings.getEntry("onedrive://me", MenuType.BOOKMARK);
		// Clearing the settings drops the trust=true set by add; removing the cached file system
		// makes the reload build a client that rejects the replacement's certificate.
		entry.setSettings("");
		AppImpl.settings.updateEntry(entry);
		FileSystemRegistry.removeByUri(entry.getUri());
		browse.reload(browse.getCurrentList(), null);
		// Waits for the certificate prompt, recognised by its remember checkbox.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog().findViewById(R.string.remember) == null; i++) {
			AppHost.idle();
		}
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.string.remember)).setChecked(true);
		ok(R.id.ok, "");
		// Ticking remember must store the trust on the bookmark, so the next reload lists without
		// asking.
		assertTrue(AppImpl.settings.getEntry("onedrive://me", MenuType.BOOKMARK).isTrusted());
		browse.reload(browse.getCurrentList(), null);
		for (int i = 0; i < 40 && AppHost.names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The drawer's servers button, Add, the cloud called name (its scheme fills the address), the
	 * address typed in, Save; then the bookmark opened from the servers list.
	 */
	static void add(BrowseController browse, String name, String address) throws Exception {
		browse.getActivity().findViewById(R.id.button_servers).performClick();
		// The first dialog's ok button starts Add.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		ListView clouds = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < clouds.getCount(); i++) {
			// Clicks every row whose title equals name; nothing stops after the first match.
			if (name.equals(String.valueOf(((ListItem) clouds.getItemAtPosition(i)).getTitle()))) {
				clouds.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
		EditText server = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.network_server);
		assertEquals(address.substring(0, address.indexOf(':')) + "://", server.getText().toString());
		server.setText(address);
		// The user trusts the replacement's own certificate.
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.network_advanced)).setText("trust=true");
		ok(R.id.ok, "");
		browse.showServers(browse.getCurrentList(), null, false);
		ListView servers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < servers.getCount(); i++) {
			// A saved server's first extra is its address; matching it opens the new bookmark.
			if (address.equals(((ListItem) servers.getItemAtPosition(i)).getExtra(0))) {
				servers.performItemClick(servers.getChildAt(i), i, i);
			}
		}
		AppHost.idle();
	}

	/** Types text into input id of the open dialog (R.id.ok: none) and confirms it. */
	static void ok(int id, String text) throws Exception {
		// R.id.ok means the dialog has no text field to fill.
		if (id != R.id.ok) {
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id, EditText.class).setText(text);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	/** Shares the listed item name as a link, to the app's own clipboard; the text it is sent. */
	private String shareLink(String name) throws Exception {
		browse.share(items(activity, name), null);
		AppHost.idle();
		Dialog choice = ShadowDialog.getLatestDialog();
		// Second choice in the share dialog, the link.
		find(choice.getWindow().getDecorView(), -1, ListView.class).performItemClick(null, 1, 1);
		// Waits until a new dialog replaces the choice, at most 40 idles.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == choice; i++) {
			AppHost.idle();
		}
		// First target, which must be the app's own clipboard activity, whose intent carries the
		// link as EXTRA_TEXT.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class).performItemClick(null, 0, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClipboardActivity.class.getName(), sent.getComponent().getClassName());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void png(File file, int color) throws Exception {
		// A 64x64 square filled with one colour, so any scaled thumbnail keeps that colour at its
		// middle.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Waits for the thumbnail loader to keep the thumbnail it fetched in its disk cache; its colour at the middle. */
	private static int thumbnail() throws Exception {
		File[] kept = null;
		// Polls up to 40 idles until the cache directory holds a file.
		for (int i = 0; i < 40 && (kept == null || kept.length == 0); i++) {
			AppHost.idle();
			kept = new File(FileUtils.getThumbCacheDir()).listFiles();
		}
		// Exactly one cached file is expected, the thumbnail of pic.png.
		assertTrue("no thumbnail", kept != null && kept.length == 1);
		Bitmap thumb = BitmapFactory.decodeFile(kept[0].getPath());
		// The middle of a 64x64 image is pixel (32, 32).
		return thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
	}

	/** Copies the listed item name into the home folder, the paste confirmed there; the copy's text. */
	private String download(String name) throws Exception {
		browse.copy(items(activity, name), false);
		// Opens the local home folder, so the paste lands there.
		browse.openPath(home.getPath());
		AppHost.idle();
		paste();
		return read(await(new File(home, name), true));
	}

	/** The names the current page lists once they are expected (polled up to about 20 s). */
	private List<String> names(List<String> expected) throws Exception {
		// Idles until the listing equals expected or 40 tries pass; the caller asserts on the
		// final names.
		for (int i = 0; i < 40 && !AppHost.names(activity).equals(expected); i++) {
			AppHost.idle();
		}
		return AppHost.names(activity);
	}
}
