/*
 * Tests the clouds that sign in with a user name and password against local replacements
 * registered in addSites, each given the same user, password and a folder holding one 11-byte
 * file. Each test adds a bookmark through CloudTest.add, then signIn fills the login dialog and
 * polls AppHost.idle until the client answers. runFileCommands then drives the browse screen and
 * checks every upload, rename and delete in the replacement's folder on disk. A wrong password
 * must leave the dialog open with its password cleared, and nothing stored on the bookmark.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;

import cloudstub.IDriveSite;
import cloudstub.MediaFireSite;
import cloudstub.RapidShareSite;
import cloudstub.SugarSyncSite;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The clouds that sign in with a user name and password (LoginDialog) against their replacements
 * in stubs/cloudstub, which the test run's hosts file puts on this machine.
 */
public class CloudLoginTest extends CloudFixture {
	private static final String USER = "user@example.com";
	/**
	 * Holds a space and an ampersand, characters that must be escaped when sent in a form or
	 * query.
	 */
	private static final String PASSWORD = "pass word&1";

	@Override
	void addSites() throws Exception {
		// "hello cloud" is 11 bytes, the figure runFileCommands expects as used space.
		write(new File(cloud, "a b.txt"), "hello cloud");
		server.add(new MediaFireSite(cloud, USER, PASSWORD, "YOUR_MEDIAFIRE_APP_ID", "YOUR_MEDIAFIRE_APP_KEY"), MediaFireSite.HOSTS);
		server.add(new IDriveSite(cloud, USER, PASSWORD), IDriveSite.HOSTS);
		server.add(new SugarSyncSite(cloud, USER, PASSWORD, "YOUR_SUGARSYNC_ACCESS_KEY"), SugarSyncSite.HOSTS);
		server.add(new RapidShareSite(cloud, USER, PASSWORD), RapidShareSite.HOSTS);
	}

	@Test
	public void mediaFireSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("MediaFire", "mediafire://me");
	}

	@Test
	public void mediaFireListsAFolderBeyondItsFirstChunk() throws Exception {
		// 150 extra files plus the "a b.txt" from addSites make the 151 names expected; the
		// listing only reaches that count if the client asks for the chunks after the first.
		for (int i = 0; i < 150; i++) {
			write(new File(cloud, "f" + i + ".txt"), "");
		}
		add(browse, "MediaFire", "mediafire://me");
		signIn(PASSWORD);
		assertEquals(151, AppHost.names(activity).size());
	}

	@Test
	public void iDriveSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("IDrive", "idrive://me");
	}

	@Test
	public void sugarSyncSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("SugarSync", "sugarsync://me");
	}

	@Test
	public void rapidShareSignsInAndRunsFileCommands() throws Exception {
		runFileCommands("RapidShare", "rapidshare://me");
	}

	@Test
	public void aWrongPasswordIsRefusedAndAskedAgain() throws Exception {
		add(browse, "MediaFire", "mediafire://me");
		// A refused password is cleared from its field, which is what ends signIn's first wait.
		Dialog login = signIn("wrong");
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertTrue(login.isShowing());
		// Sign up opens the cloud's registration page in the browser.
		login.findViewById(R.id.ok).performClick();
		assertEquals("https://www.mediafire.com/upgrade/registration.php?pid=66",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		login.dismiss();
		// After dismissing, the bookmark must still have no password and the page must list
		// nothing.
		assertTrue(AppImpl.settings.getEntry("mediafire://me", MenuType.BOOKMARK).getPassword().isEmpty());
		assertTrue(AppHost.names(activity).isEmpty());
	}

	/**
	 * Adds the cloud and signs in, then from the browse screen: new folder, upload into it, rename,
	 * delete, and download of the replacement's file, each checked in the replacement's folder.
	 */
	private void runFileCommands(String name, String address) throws Exception {
		// Puts the local up #1.txt on the clipboard; it is confirmed into New dir later through
		// the first task.
		browse.copy(items(activity, "up #1.txt"), false);
		add(browse, name, address);
		signIn(PASSWORD);
		// A good sign-in stores the password on the bookmark.
		assertFalse(AppImpl.settings.getEntry(address, MenuType.BOOKMARK).getPassword().isEmpty());
		assertEquals(List.of("a b.txt"), AppHost.names(activity));
		// The storage bar's figures: in use the 11 bytes the replacement holds, free the rest of the total.
		StorageVolume volume = FileSystemRegistry.findFileSystem(address).getMetadata(address);
		assertEquals(11, volume.usedSpace);
		assertEquals(volume.totalSpace - 11, volume.freeSpace);
		// Copies the replacement's file now, for the download at the end.
		browse.copy(items(activity, "a b.txt"), false);

		AppHost.add(browse, R.string.dir_sign);
		ok(R.id.input_text, "New dir");
		assertTrue(await(new File(cloud, "New dir"), true).isDirectory());
		browse.openItem(browse.getCurrentList(), items(activity, "New dir").iterator().next());
		AppHost.idle();
		// Shows the first pending task, the clipboard's upload, so its confirmation can be
		// accepted with ok.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok(R.id.ok, "");
		assertEquals("sent up", read(await(new File(cloud, "New dir/up #1.txt"), true)));

		browse.rename(items(activity, "up #1.txt"));
		ok(R.string.enter_name, "up #2");
		assertEquals("sent up", read(await(new File(cloud, "New dir/up #2.txt"), true)));
		browse.delete(items(activity, "up #2.txt"));
		ok(R.id.ok, "");
		assertFalse(await(new File(cloud, "New dir/up #2.txt"), false).exists());

		browse.openPath(home.getPath());
		AppHost.idle();
		paste();
		assertEquals("hello cloud", read(await(new File(home, "a b.txt"), true)));
	}

	/** Answers the login prompt, then types the user and password into the sign-in dialog and presses its Login. */
	private Dialog signIn(String password) throws Exception {
		// Confirms the prompt that comes before the sign-in dialog.
		ok(R.id.ok, "");
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText(USER);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// In this dialog the cancel button is Login; the ok button opens sign-up.
		login.findViewById(R.id.cancel).performClick();
		// First wait, at most 40 idles: it runs while the dialog is open and the password is still
		// filled, ending when the client closes the dialog or clears the field on refusal.
		for (int i = 0; i < 40 && login.isShowing() && ((EditText) login.findViewById(R.id.password)).length() > 0; i++) {
			AppHost.idle();
		}
		// Second wait: after a successful close, it runs until the page lists something.
		for (int i = 0; i < 40 && !login.isShowing() && AppHost.names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
		return login;
	}
}
