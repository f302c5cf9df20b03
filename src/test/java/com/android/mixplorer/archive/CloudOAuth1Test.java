/*
 * Tests the OAuth 1.0a clouds end to end through the shared web sign-in. addSites serves one
 * 11-byte file whose name needs escaping, and registers the three sites. The success tests sign
 * in, then check the stored tokens, the listing, the storage figures, upload, new folder, rename,
 * delete and download. Others cover modified times in a non-UTC zone, a forged verifier,
 * searching, a server-side move and a server-side copy. search and runFileCommands hold the steps
 * that several tests repeat.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.archive.CloudTest.add;
import static com.android.mixplorer.AppHost.await;
import static com.android.mixplorer.archive.CloudTest.ok;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;

import cloudstub.CopySite;
import cloudstub.FourSyncSite;
import cloudstub.KuaipanSite;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The OAuth 1.0a cloud clients (4Sync, Copy, Kuaipan) against their replacements (stubs/cloudstub)
 * on this machine, signed in through the app's web sign-in dialog.
 */
public class CloudOAuth1Test extends CloudFixture {

	@Override
	void addSites() throws Exception {
		// The name mixes a space, '#', '%' and '\'', all of which need escaping in addresses.
		// "hello cloud" is 11 bytes.
		write(new File(cloud, "a b#%'.txt"), "hello cloud");
		server.add(new FourSyncSite(cloud), FourSyncSite.HOSTS);
		server.add(new CopySite(cloud), CopySite.HOSTS);
		server.add(new KuaipanSite(cloud), KuaipanSite.HOSTS);
	}

	/** The device's zone is not UTC, as on most phones; the clouds send UTC times. */
	@BeforeClass
	public static void setDeviceZone() {
		// With the zone five hours off UTC, a UTC time read as local time would be off by 5 hours
		// and fail the modified-time test.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
	}

	@Test
	public void fourSyncSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("4shared", "foursync://me");
	}

	@Test
	public void fourSyncListsAFileWithItsModifiedTime() throws Exception {
		add(browse, "4shared", "foursync://me");
		signIn(null, null);
		long modified = new File(cloud, "a b#%'.txt").lastModified();
		// Both sides are cut to whole seconds, since the listed time is compared at one-second
		// precision.
		assertEquals(modified / 1000, items(activity, "a b#%'.txt").iterator().next().getModifiedTime() / 1000);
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
		// The server never issued "forged", so the app shows its failed toast, stores no password
		// and lists nothing.
		signIn("oauth_verifier=[^&]*", "oauth_verifier=forged");
		assertEquals(StringResources.getPlainString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertTrue(AppImpl.settings.getEntry("copy://me", MenuType.BOOKMARK).getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
	}

	@Test
	public void fourSyncSearchesTheAccountByName() throws Exception {
		// "B#" matches "a b#%'.txt" despite the case and leaves out "other.txt", so the list holds
		// exactly one name.
		assertEquals(List.of("a b#%'.txt"), search("4shared", "foursync://me", "B#"));
	}

	@Test
	public void copySearchesTheFolderByName() throws Exception {
		assertEquals(List.of("a b#%'.txt"), search("Copy", "copy://me", "B#"));
	}

	@Test
	public void copyMovesAFolderIntoAnotherAndListsItThere() throws Exception {
		// The folder to move holds a subfolder, so the move has to carry its contents.
		new File(cloud, "A b/inner").mkdirs();
		new File(cloud, "B").mkdirs();
		add(browse, "Copy", "copy://me");
		signIn(null, null);
		browse.move(items(activity, "A b"), false);
		pasteInto("B");
		assertTrue(await(new File(cloud, "B/A b/inner"), true).isDirectory());
		// After the reload the current folder, B, lists the moved "A b".
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
		assertEquals(List.of("A b"), AppHost.names(activity));
	}

	@Test
	public void kuaipanCopiesAFileIntoAFolderOnTheServer() throws Exception {
		new File(cloud, "B").mkdirs();
		add(browse, "Kuaipan", "kuaipan://me");
		signIn(null, null);
		browse.copy(items(activity, "a b#%'.txt"), false);
		pasteInto("B");
		assertEquals("hello cloud", read(await(new File(cloud, "B/a b#%'.txt"), true)));
		// The source remains in place, so the server copied the file rather than moving it.
		assertEquals("hello cloud", read(new File(cloud, "a b#%'.txt")));
	}

	/** Adds the cloud beside a second file, signs in and searches its folder for text from the browse screen. */
	private List<String> search(String name, String address, String text) throws Exception {
		write(new File(cloud, "other.txt"), "other");
		add(browse, name, address);
		signIn(null, null);
		browse.search(browse.getCurrentList());
		ok(R.id.input_text, text);
		// The wait ends once the search shows exactly one name, or after 40 passes.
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
		signIn(null, null);
		RemoteEntry entry = AppImpl.settings.getEntry(address, MenuType.BOOKMARK);
		// After sign-in the bookmark's user and password fields must both be filled.
		assertFalse(entry.getUser().isEmpty() || entry.getPassword().isEmpty());
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		// The storage bar's figures: in use the 11 bytes the replacement holds, free the rest of the total.
		StorageVolume volume = FileSystemRegistry.findFileSystem(address).getMetadata(address);
		assertEquals(11, volume.usedSpace);
		assertEquals(volume.totalSpace - 11, volume.freeSpace);

		// The only task so far is the copy of "up #1.txt", so this paste uploads it into the
		// cloud's root.
		paste();
		assertEquals("sent up", read(await(new File(cloud, "up #1.txt"), true)));

		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "New dir");
		assertTrue(await(new File(cloud, "New dir"), true).isDirectory());

		browse.rename(items(activity, "up #1.txt"));
		ok(R.string.enter_name, "up #2");
		assertEquals("sent up", read(await(new File(cloud, "up #2.txt"), true)));
		// The rename leaves no file under the old name.
		assertFalse(new File(cloud, "up #1.txt").exists());

		browse.delete(items(activity, "up #2.txt"));
		ok(R.id.ok, "");
		assertFalse(await(new File(cloud, "up #2.txt"), false).exists());

		// Copied while the cloud is listed, then pasted in home, this downloads the file.
		browse.copy(items(activity, "a b#%'.txt"), false);
		browse.openPath(home.getPath());
		AppHost.idle();
		paste();
		assertEquals("hello cloud", read(await(new File(home, "a b#%'.txt"), true)));
	}
}
