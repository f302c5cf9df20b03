/*
 * Drives the encryption, EncFS and app backup features of the browse screen under Robolectric
 * against the emulated external storage. Each test starts a fresh BrowseActivity whose home holds
 * plain.txt. Tests pick items, start a command, type keys into the latest dialog through key and
 * ok, and then poll files on disk, since the work finishes on later idles. paste runs the first
 * pending task in the current folder, so a copy must be put on the clipboard before it is called.
 * The AES tests encrypt and then delete the plain file, so decryption has to recreate it.
 */
package com.android.mixplorer.archive;

import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.AppHost.names;
import static com.android.mixplorer.AppHost.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.await;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.menu.FileOpener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** AES-Crypt files, EncFS volumes and app backups made and opened from the browse screen. */
@RunWith(RobolectricTestRunner.class)
public class CryptTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		// Registers 1<<20 blocks for home with 1<<19 free and available, so the app sees a volume
		// with free space.
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		write(new File(home, "plain.txt"), "secret words");
		// The activity starts after plain.txt is written, so its first listing contains the file.
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	@Test
	public void aFileEncryptsAndDecryptsWithItsKey() throws Exception {
		// The bytes are kept before encryption; encrypt deletes the original, so the decrypted
		// file must match them exactly.
		byte[] bytes = Files.readAllBytes(new File(home, "plain.txt").toPath());
		encrypt("plain.txt", "abc123");
		browse.decrypt(items(activity, "plain.txt.aes"));
		key("abc123");
		assertArrayEquals(bytes, Files.readAllBytes(await(new File(home, "plain.txt"), true).toPath()));
	}

	@Test
	public void aWrongKeyFailsAndLeavesNoOutput() throws Exception {
		encrypt("plain.txt", "abc123");
		browse.decrypt(items(activity, "plain.txt.aes"));
		key("wrong99");
		// Polls the latest toast until it mentions Failed; afterwards no plain file may have been
		// created from the wrong key.
		for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast().indexOf("Failed") < 0; i++) {
			AppHost.idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.failed) + "\n"));
		assertFalse(new File(home, "plain.txt").exists());
	}

	@Test
	public void aNewVolumeTakesFilesCodedAndGivesThemBackWithItsKey() throws Exception {
		new File(home, "docs").mkdir();
		write(new File(home, "docs/note.txt"), "volume text");
		refresh();
		AppHost.add(browse, R.string.encfs);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The confirmation differs at first, to check that the dialog stays open and keeps the
		// name.
		find(dialog, R.string.enter_name, EditText.class).setText("vault");
		find(dialog, R.string.enter_key, EditText.class).setText("volkey1");
		find(dialog, R.string.confirm, EditText.class).setText("volkey2");
		ok();
		// A mismatched confirmation leaves the dialog open with what was typed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("vault", find(dialog, R.string.enter_name, EditText.class).getText().toString());
		find(dialog, R.string.confirm, EditText.class).setText("volkey1");
		ok();
		// The volume is vault.encfs, recognised by its .encfs6.xml file; its raw entries are
		// counted below.
		File volume = await(new File(home, "vault.encfs/.encfs6.xml"), true).getParentFile();
		refresh();
		browse.copy(items(activity, "docs", "plain.txt"), false);
		open("vault.encfs");
		paste();
		// Waits for three raw entries: the config file and the two coded items pasted in.
		for (int i = 0; i < 40 && volume.list().length < 3; i++) {
			AppHost.idle();
		}
		// Names inside the volume are coded, so plain.txt must not appear among the raw entries.
		assertFalse(Arrays.asList(volume.list()).contains("plain.txt"));
		// Reopened as after a restart: the volume asks for its key, then lists and opens plainly.
		FileSystemRegistry.reset();
		browse.openPath(home.getPath());
		AppHost.idle();
		open("vault.encfs");
		key("volkey1");
		assertEquals(Arrays.asList("docs", "plain.txt"), names(activity));
		open("docs");
		// Opened, the file is handed over decoded (the chooser's first app is taken).
		FileOpener.openFile(activity, items(activity, "note.txt").iterator().next(), false, false);
		for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof ListDialog); i++) {
			AppHost.idle();
		}
		ListView apps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		assertEquals("volume text", read(new File(shadowOf(activity).getNextStartedActivity().getData().getPath())));
		browse.copy(items(activity, "note.txt"), false);
		browse.openPath(home.getPath());
		AppHost.idle();
		paste();
		assertEquals("volume text", read(await(new File(home, "note.txt"), true)));
		// Rename and delete inside the volume.
		browse.openPath(volume.getPath());
		AppHost.idle();
		// The typed name keeps the extension, so plain.txt becomes renamed.txt.
		browse.rename(items(activity, "plain.txt"));
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.enter_name, EditText.class).setText("renamed");
		ok();
		browse.delete(items(activity, "docs"));
		ok();
		// Polls until only two raw entries remain: the config file and the renamed file.
		for (int i = 0; i < 40 && volume.list().length > 2; i++) {
			AppHost.idle();
		}
		refresh();
		assertEquals(Arrays.asList("renamed.txt"), names(activity));
		assertEquals(2, volume.list().length);
		// Runs only where encfsctl is installed: it decodes renamed.txt from the volume with the
		// same key and must return the original words.
		if (new File("/usr/bin/encfsctl").exists()) {
			Process cat = new ProcessBuilder("encfsctl", "cat", "--extpass=echo volkey1", volume.getPath(), "/renamed.txt").start();
			assertEquals("secret words", new String(cat.getInputStream().readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void aFolderWithAnEmptyFileEncryptsAndDecrypts() throws Exception {
		new File(home, "dir").mkdir();
		write(new File(home, "dir/a.txt"), "aaa");
		write(new File(home, "dir/e.txt"), "");
		refresh();
		browse.encrypt(items(activity, "dir"));
		key("abc123");
		// The coded empty file can exist while it is still zero-length. The loop waits for it to
		// gain bytes and for a.txt.aes to exist before the originals are deleted.
		File empty = await(new File(home, "dir.aes/e.txt.aes"), true);
		for (int i = 0; i < 40 && (empty.length() == 0 || !new File(home, "dir.aes/a.txt.aes").exists()); i++) {
			AppHost.idle();
		}
		// The originals are removed, so decryption must recreate dir from dir.aes.
		new File(home, "dir/a.txt").delete();
		new File(home, "dir/e.txt").delete();
		new File(home, "dir").delete();
		refresh();
		browse.decrypt(items(activity, "dir.aes"));
		key("abc123");
		File a = await(new File(home, "dir/a.txt"), true);
		// Waits for e.txt to exist and for a.txt to have content; e.txt must come back as an empty
		// file rather than be skipped.
		for (int i = 0; i < 40 && (!new File(home, "dir/e.txt").exists() || a.length() == 0); i++) {
			AppHost.idle();
		}
		assertEquals("aaa", read(a));
		assertTrue(new File(home, "dir/e.txt").isFile());
		assertEquals(0, new File(home, "dir/e.txt").length());
	}

	@Test
	public void anAppBacksUpWithItsDataAndRestores() throws Exception {
		File manifest = new File(home.getParentFile(), "AndroidManifest.xml");
		// A minimal manifest whose label Kept and versionName 1.5 give the backup's name prefix
		// Kept_1.5_.
		write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.kept\""
				+ " android:versionName=\"1.5\"><application android:label=\"Kept\"/></manifest>");
		// Builds kept.apk with aapt from that manifest and the framework resources; the exit
		// status must be 0.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", new File(home, "kept.apk").getPath()).start().waitFor());
		// The app's data file, which the backup must include and the restore must bring back.
		File data = new File("/data/data/com.example.kept/files/note.txt");
		data.getParentFile().mkdirs();
		write(data, "app data");
		// Deleted first, so the check after restore sees only what this restore writes.
		File log = new File("target/pm.log");
		log.delete();
		try {
			refresh();
			browse.backup(items(activity, "kept.apk"));
			File mib = null;
			for (int i = 0; i < 40 && mib == null; i++) {
				AppHost.idle();
				// Scans home on each pass for the backup file, keeping the last match.
				for (File file : home.listFiles()) {
					mib = file.getName().startsWith("Kept_1.5_") && file.getName().endsWith(".mib") ? file : mib;
				}
			}
			// The .mib opens as a zip holding the data file under the package name and a non-empty
			// app.apk.
			try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(mib)) {
				assertEquals("app data", new String(zip.getInputStream(zip.getEntry("com.example.kept/files/note.txt")).readAllBytes(), "UTF-8"));
				assertTrue(zip.getEntry("app.apk").getSize() > 0);
			}
			// The data is removed so the restore has to write it back.
			data.delete();
			refresh();
			browse.restore(items(activity, mib.getName()));
			assertEquals("app data", read(await(data, true)));
			// The log must hold exactly one install -r line ending in app.apk.
			assertTrue(read(log).matches("install -r .*/app.apk\n"));
		} finally {
			// Removes the package's data folder whatever the outcome.
			new ProcessBuilder("rm", "-rf", "/data/data/com.example.kept").start().waitFor();
		}
	}

	/** Encrypts name with key into name.aes, then deletes name. */
	private void encrypt(String name, String key) throws Exception {
		browse.encrypt(items(activity, name));
		key(key);
		await(new File(home, name + ".aes"), true);
		AppHost.idle();
		new File(home, name).delete();
		refresh();
	}

	private void key(String key) throws Exception {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.input_text, EditText.class).setText(key);
		ok();
	}

	/** Runs the pending copy into the current folder. */
	private void paste() throws Exception {
		// Shows the first task by its session id; the confirm then runs the copy into the current
		// folder.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok();
	}

	private static void ok() throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	private void open(String name) throws Exception {
		// Opens the first listed item with that name and idles so its listing loads.
		browse.openItem(browse.getCurrentList(), items(activity, name).iterator().next());
		AppHost.idle();
	}

	private void refresh() throws Exception {
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
	}
}
