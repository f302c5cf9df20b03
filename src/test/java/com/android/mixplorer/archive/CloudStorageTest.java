/*
 * Runs the hubiC and MEGA clients against replacement sites that addSites registers on the shared
 * HTTPS server, each seeded with one text file, and drives them from the browse screen. Each test
 * adds a bookmark with CloudTest.add and signs in: signIn for hubiC, logIn here for MEGA's
 * password form. It then runs a command and checks the result through a Store that reads what the
 * replacement holds, which is the cloud folder for hubiC and megaAt for MEGA. Every client call
 * finishes on later idles, so checks go through the polling await helpers instead of reading state
 * once. restart drops the cached file system to show that the bookmark alone restores a session.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.archive.CloudTest.add;
import static com.android.mixplorer.archive.CloudTest.ok;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;

import cloudstub.HubicSite;
import cloudstub.MegaSite;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * hubiC and MEGA against their replacements (stubs/cloudstub) on this machine, added and signed in
 * from the server list, their commands run from the browse screen, as CloudTest does for the others.
 */
public class CloudStorageTest extends CloudFixture {
	/**
	 * At 42 characters the text spans more than one cipher block, so the offset read in the MEGA
	 * test starts past the first block.
	 */
	private static final String TEXT = "hello cloud, in more than one cipher block";
	/**
	 * Set in addSites; megaAt reads through it to see what the MEGA client has changed.
	 */
	private MegaSite mega;

	@Override
	void addSites() throws Exception {
		// The name mixes a space, #, % and a quote, so every client must encode it in paths.
		// hubiC's replacement serves this cloud folder directly, while MEGA gets its own copy
		// through put.
		write(new File(cloud, "a b#%'.txt"), TEXT);
		server.add(new HubicSite(cloud), HubicSite.HOSTS);
		// logIn must type this same account and password; the wrong-password test differs by one
		// letter of the password.
		mega = new MegaSite("me@example.com", "pass word");
		mega.put("a b#%'.txt", TEXT);
		server.add(mega, MegaSite.HOSTS);
	}

	@Test
	public void hubicSignsInAndRunsFileCommands() throws Exception {
		// Sets a time with 999 milliseconds. The listing must show 1500000000000, the same time
		// with the sub-second part dropped.
		new File(cloud, "a b#%'.txt").setLastModified(1500000000999L);
		add(browse, "hubiC", "hubic://me");
		signIn(null, null);
		// The storage's times are UTC with microseconds.
		assertEquals(1500000000000L, items(activity, "a b#%'.txt").iterator().next().getModifiedTime());
		// For hubiC the Store reads the local folder: null when missing, "" for a directory,
		// otherwise the file's text.
		runFileCommands("hubic://me", path -> {
			File file = new File(cloud, path);
			return !file.exists() ? null : file.isDirectory() ? "" : read(file);
		});
	}

	@Test
	public void megaSignsInWithPasswordAndRunsFileCommands() throws Exception {
		add(browse, "MEGA", "mega://me");
		// The account is typed here with a capital first letter, and the sign-in is still expected
		// to succeed.
		logIn("Me@example.com", "pass word");
		// A read from an offset inside a cipher block: the content decrypts from that block's counter.
		try (InputStream in = FileSystemRegistry.findFileSystem("mega://me").openStream(items(activity, "a b#%'.txt").iterator().next(), 21)) {
			// Offset 21 of the 42 characters leaves the last 21, and the stream must begin exactly
			// there.
			assertEquals(TEXT.substring(21), new String(in.readAllBytes(), "UTF-8"));
		}
		runFileCommands("mega://me", this::megaAt);
	}

	/** A renamed folder keeps its key; a file and a folder moved together keep theirs below their new parent. */
	@Test
	public void megaRenamesAFolderAndMovesItemsIntoAnother() throws Exception {
		add(browse, "MEGA", "mega://me");
		logIn("me@example.com", "pass word");
		// A method reference lets the shared await(Store, ...) poll MEGA the same way it polls the
		// hubiC folder.
		Store store = this::megaAt;
		// Makes folders A and B with the New folder command, waiting for each to list before the
		// next command starts.
		for (String name : new String[] { "A", "B" }) {
			AppHost.add(browse, R.string.dir_sign);
			ok(R.id.input_text, name);
			await(activity, name);
		}
		// Renaming A to C must leave C as a folder ("") in the Store, and C must be listed before
		// it can be selected for the move.
		browse.rename(items(activity, "A"));
		ok(R.string.enter_name, "C");
		assertEquals("", await(store, "C", ""));
		await(activity, "C");
		// The folder and the file are moved in one command; afterwards both sit under B and
		// nothing remains at C.
		browse.move(items(activity, "C", "a b#%'.txt"), false);
		pasteInto("B");
		assertEquals(TEXT, await(store, "B/a b#%'.txt", TEXT));
		assertEquals("", await(store, "B/C", ""));
		assertEquals(null, store.at("C"));
	}

	@Test
	public void megaRefusesAWrongPasswordAndOffersSignUp() throws Exception {
		add(browse, "MEGA", "mega://me");
		// The password is off by one letter, so the replacement refuses it.
		logIn("me@example.com", "pass wort");
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertTrue(((EditText) login.findViewById(R.id.password)).getText().toString().isEmpty());
		// A refused password is neither saved on the bookmark nor left in the form, and nothing is
		// listed.
		assertTrue(AppImpl.settings.getEntry("mega://me", MenuType.BOOKMARK).getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
		// Its Sign-up opens MEGA's sign-up page in the browser.
		login.findViewById(R.id.ok).performClick();
		assertEquals("https://mega.co.nz/#register", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** A new session (the app started again) signs in with what the bookmark keeps, without asking. */
	@Test
	public void hubicRestoresItsSessionFromTheBookmark() throws Exception {
		add(browse, "hubiC", "hubic://me");
		signIn(null, null);
		// The hubiC bookmark keeps the access token as its user and the refresh token as its
		// password; both are compared after restart.
		RemoteEntry hubic = AppImpl.settings.getEntry("hubic://me", MenuType.BOOKMARK);
		String access = hubic.getUser();
		String refresh = hubic.getPassword();
		// restart lists the new folder B and the seeded file only if the session came back from
		// the bookmark without a prompt.
		assertEquals(List.of("B", "a b#%'.txt"), restart(hubic));
		// The refresh kept its refresh token and saved the new access token.
		assertEquals(refresh, AppImpl.settings.getEntry("hubic://me", MenuType.BOOKMARK).getPassword());
		assertFalse(access.equals(AppImpl.settings.getEntry("hubic://me", MenuType.BOOKMARK).getUser()));
	}

	@Test
	public void megaRestoresItsSessionFromTheBookmark() throws Exception {
		add(browse, "MEGA", "mega://me");
		logIn("me@example.com", "pass word");
		assertEquals(List.of("B", "a b#%'.txt"), restart(AppImpl.settings.getEntry("mega://me", MenuType.BOOKMARK)));
	}

	/** Drops the bookmark's file system (its session), opens the storage again, makes a folder B there and lists it. */
	private List<String> restart(RemoteEntry bookmark) throws Exception {
		// Leaves the storage first, so the later openPath is a fresh navigation after the file
		// system has been dropped.
		browse.openPath(home.getPath());
		AppHost.idle();
		// Removing the cached file system for this URI forces the next open to build a new session
		// from the bookmark's saved values.
		FileSystemRegistry.removeByUri(bookmark.getUri());
		browse.openPath(bookmark.getUri().toString());
		await(activity, "a b#%'.txt");
		// Creating a folder shows that the restored session can write as well as list.
		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "B");
		await(activity, "B");
		return AppHost.names(activity);
	}

	/** A folder's rename, copy and move carry the objects below it (Swift keeps each object apart). */
	@Test
	public void hubicRenamesCopiesAndMovesAFolderWithItsObjects() throws Exception {
		// A holds a nested object, so rename, copy and move must carry more than one level; B is
		// the paste target.
		new File(cloud, "A/inner").mkdirs();
		write(new File(cloud, "A/inner/x.txt"), "deep");
		new File(cloud, "B").mkdir();
		add(browse, "hubiC", "hubic://me");
		signIn(null, null);
		browse.rename(items(activity, "A"));
		ok(R.string.enter_name, "C");
		// The rename is checked in the local folder: C's deep file appears and A disappears, both
		// polled with AppHost.await.
		assertEquals("deep", read(AppHost.await(new File(cloud, "C/inner/x.txt"), true)));
		assertFalse(AppHost.await(new File(cloud, "A"), false).exists());

		browse.copy(items(activity, "C"), false);
		pasteInto("B");
		assertEquals("deep", read(AppHost.await(new File(cloud, "B/C/inner/x.txt"), true)));
		// A copy leaves the source in place.
		assertTrue(new File(cloud, "C/inner/x.txt").exists());

		// Returns to the root so B can be moved into C. Since B already holds a copy of C, the
		// result is C/B/C/inner/x.txt.
		browse.openPath("hubic://me");
		await(activity, "C");
		browse.move(items(activity, "B"), false);
		pasteInto("C");
		assertFalse(AppHost.await(new File(cloud, "B"), false).exists());
		assertEquals(List.of("x.txt"), List.of(new File(cloud, "C/B/C/inner").list()));
	}

	/** What the replacement holds at a path: a file's text, "" for a folder, null for nothing. */
	private interface Store {
		String at(String path) throws Exception;
	}

	/**
	 * The quota, then from the browse screen: upload, search, new folder, rename, delete and download, each checked in the
	 * replacement.
	 */
	private void runFileCommands(String address, Store store) throws Exception {
		// Starts from a freshly signed-in root that holds only the seeded file; the quota figures
		// below rely on nothing having been uploaded yet.
		assertEquals(List.of("a b#%'.txt"), AppHost.names(activity));
		// The storage bar's figures: in use the bytes the replacement holds, free the rest of the total.
		StorageVolume volume = FileSystemRegistry.findFileSystem(address).getMetadata(address);
		assertEquals(TEXT.length(), volume.usedSpace);
		assertEquals(volume.totalSpace - TEXT.length(), volume.freeSpace);
		// Upload: the clipboard takes up #1.txt from the home folder, then the paste runs in the
		// storage once its root has listed.
		browse.openPath(home.getPath());
		AppHost.idle();
		browse.copy(items(activity, "up #1.txt"), false);
		browse.openPath(address);
		await(activity, "a b#%'.txt");
		paste();
		assertEquals("sent up", await(store, "up #1.txt", "sent up"));

		// Searches the current list for "up". The loop idles until the seeded file drops out,
		// after which only the upload may remain.
		browse.search(browse.getCurrentList());
		ok(R.id.input_text, "up");
		for (int i = 0; i < 40 && AppHost.names(activity).contains("a b#%'.txt"); i++) {
			AppHost.idle();
		}
		assertEquals(List.of("up #1.txt"), AppHost.names(activity));
		// Leaves the search results for the storage root before the next command.
		browse.openPath(address);

		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "New dir");
		assertEquals("", await(store, "New dir", ""));

		await(activity, "up #1.txt");
		browse.rename(items(activity, "up #1.txt"));
		// Only the base name is typed and the extension is kept, so up #1.txt becomes up #2.txt
		// and the old name must vanish.
		ok(R.string.enter_name, "up #2");
		assertEquals("sent up", await(store, "up #2.txt", "sent up"));
		assertEquals(null, await(store, "up #1.txt", null));

		browse.delete(items(activity, "up #2.txt"));
		// Passing R.id.ok as the id makes ok only confirm, with nothing typed.
		ok(R.id.ok, "");
		assertEquals(null, await(store, "up #2.txt", null));

		// Download: the seeded file is copied from the storage, pasted into home and compared with
		// TEXT.
		browse.copy(items(activity, "a b#%'.txt"), false);
		browse.openPath(home.getPath());
		AppHost.idle();
		paste();
		assertEquals(TEXT, read(AppHost.await(new File(home, "a b#%'.txt"), true)));
	}

	// ---------------------------------------------------------------- helpers

	/** What MEGA's replacement holds at path, decrypted with the account's master key. */
	private String megaAt(String path) throws Exception {
		// A node whose "t" field is 1 is a folder and maps to "". Any other node is decrypted
		// through read, and a missing node gives null.
		return mega.find(path) == null ? null : mega.find(path).getInt("t") == 1 ? "" : mega.read(path);
	}

	/** Waits up to about 20 s for the replacement to hold expected at path; gives what it holds. */
	private static String await(Store store, String path, String expected) throws Exception {
		// Polls until the values are equal, which also covers null for a path expected to be gone.
		// On timeout it returns what is there, so the caller's assertEquals shows the actual
		// value.
		for (int i = 0; i < 40 && !Objects.equals(store.at(path), expected); i++) {
			AppHost.idle();
		}
		return store.at(path);
	}

	/** Answers the login prompt, then types the account into the password sign-in dialog and submits it (its Login button). */
	private void logIn(String user, String password) throws Exception {
		// Confirms the first prompt with nothing typed, which brings up the sign-in dialog that
		// the following lines fill in.
		ok(R.id.ok, "");
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// R.id.cancel is the button that submits this form.
		login.findViewById(R.id.cancel).performClick();
		// The same field is read after the click because a refusal clears it; while it still holds
		// text, no reply has come yet. The loop allows 60 idles, more than the other waits.
		EditText typed = login.findViewById(R.id.password);
		// Until the folder lists, or the form comes back with the password cleared (refused).
		for (int i = 0; i < 60 && AppHost.names(activity).isEmpty()
				&& (typed.length() > 0 || login.findViewById(R.id.auth_form).getVisibility() != android.view.View.VISIBLE); i++) {
			AppHost.idle();
		}
	}

	/** Waits for the browse screen to list name. */
	private static void await(BrowseActivity activity, String name) throws Exception {
		// Gives up silently after 40 idles; the caller's later assertions report a missing name.
		for (int i = 0; i < 40 && !AppHost.names(activity).contains(name); i++) {
			AppHost.idle();
		}
	}
}
