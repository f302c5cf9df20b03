/*
 * Runs further browse-screen commands on files in external storage and checks each through what
 * Android records: the intent started, the clipboard, a written playlist, file modes, a shadowed
 * wallpaper, pinned shortcuts and the default ringtone. Each test starts the app on a fresh
 * listing built in start(); choosers are answered by finding the ListView in the latest dialog and
 * clicking the row whose ResolveInfo names the wanted app. The helpers register an extra app that
 * can receive a share, reach the toolbar's handler by reflection and read the clipboard back.
 */
package com.android.mixplorer.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** More file commands of the browse screen: share, copy path, playlist, permissions. */
@RunWith(RobolectricTestRunner.class)
public class OperationsMoreTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		write(new File(home, "a.txt"), "hello");
		write(new File(home, "b.txt"), "world");
		write(new File(home, "a.mp3"), "ID3");
		write(new File(home, "b.mp3"), "ID3");
		new File(home, "Docs").mkdirs();
		// Registers block counts for the storage so the app sees free room.
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	@Test
	public void shareOneFileSendsIt() throws Exception {
		Intent send = share(Intent.ACTION_SEND, "a.txt");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// A single item goes out with ACTION_SEND and one stream whose path is the file itself.
		assertEquals(new File(home, "a.txt").getPath(), stream.getPath());
	}

	@Test
	public void shareTwoFilesSendsBoth() throws Exception {
		Intent send = share(Intent.ACTION_SEND_MULTIPLE, "a.txt", "b.txt");
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Both files go as a list of streams, in the order the names were passed.
		assertEquals(2, streams.size());
		assertEquals(new File(home, "a.txt").getPath(), streams.get(0).getPath());
		assertEquals(new File(home, "b.txt").getPath(), streams.get(1).getPath());
	}

	@Test
	public void copyPathAndNameOfTheFolder() throws Exception {
		// Opens Docs first, so the copy-path and copy-name actions act on the current folder.
		browse.openItem(browse.getCurrentList(), items(activity, "Docs").iterator().next());
		AppHost.idle();
		toolbar(R.id.menu_copy_path);
		assertEquals(new File(home, "Docs").getPath(), clip());
		toolbar(R.id.menu_copy_name);
		assertEquals("Docs", clip());
	}

	@Test
	public void createPlaylistWritesTheAudioPaths() throws Exception {
		browse.createPlaylist(items(activity, "a.mp3", "b.mp3"));
		AppHost.idle();
		// The typed name gets the .m3u8 extension, and the file lands in the Playlists folder
		// under public Music.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, EditText.class).setText("mix");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		File list = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Playlists/mix.m3u8");
		// Written in the background, so the looper is idled up to 40 times until the file appears.
		for (int i = 0; i < 40 && !list.exists(); i++) {
			AppHost.idle();
		}
		String text = read(list);
		// Each audio path stands on a line of its own, ending in a newline.
		assertTrue(text, text.contains(new File(home, "a.mp3").getPath() + "\n"));
		assertTrue(text, text.contains(new File(home, "b.mp3").getPath() + "\n"));
	}

	@Test
	public void openAsTextOffersTheAppsEditor() throws Exception {
		browse.openAs(items(activity, "a.txt").iterator().next());
		AppHost.idle();
		ListView types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		// Row 0 of the type list is taken, which the text/plain assertion below confirms as the
		// text type.
		types.performItemClick(null, 0, 0);
		AppHost.idle();
		ListView apps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < apps.getCount(); i++) {
			// Each row carries its ResolveInfo as extra 0; the row of the app's own editor is
			// clicked.
			ResolveInfo info = (ResolveInfo) ((ListItem) apps.getItemAtPosition(i)).getExtra(0);
			if (info.activityInfo.name.endsWith(".TextEditorActivity")) {
				apps.performItemClick(null, i, i);
			}
		}
		// Robolectric keeps the started intent instead of launching it, so the test can read it.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getComponent().getClassName().endsWith(".TextEditorActivity"));
		assertEquals("text/plain", view.getType());
		assertEquals(new File(home, "a.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void permissionsDialogChangesTheModeOnDisk() throws Exception {
		Path file = new File(home, "a.txt").toPath();
		// Worked mode: rw-r--r-- plus owner execute and write for others becomes rwxr--rw-, with
		// the group part left as it was.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
		// The item as a root listing gives it, with its mode, owner and group.
		Set<FileItem> item = Set.of(AppImpl.history.getFile(file.toFile()));
		browse.editPermissions(browse.getCurrentList(), item);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.perm_all_w)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.perm_user_x)).setChecked(true);
		dialog.findViewById(R.id.ok).performClick();
		AppHost.idle();
		assertEquals("rwxr--rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
	}

	/**
	 * Robolectric 4.18.1's own WallpaperManager shadow needs a class that SDK 35 lacks, so the
	 * test puts this one in its place: it keeps the bitmap that the app sets.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * Static so the test can read what the app's setBitmap call stored; the test resets it to
		 * null before use.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			wallpaper = bitmap;
		}
	}

	@Test
	@Config(shadows = WallpaperShadow.class)
	public void setAsWallpaperSetsTheImage() throws Exception {
		// An 8 by 8 all-red image saved as PNG, so any pixel read back from the wallpaper should
		// be red.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (OutputStream out = new FileOutputStream(new File(home, "red.png"))) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Refreshed so the listing holds the new red.png before items() looks it up.
		browse.refresh();
		AppHost.idle();
		WallpaperShadow.wallpaper = null;
		browse.setAsWallpaper(items(activity, "red.png").iterator().next());
		// Set in the background, so the looper is idled until the shadow holds a bitmap.
		for (int i = 0; i < 20 && WallpaperShadow.wallpaper == null; i++) {
			AppHost.idle();
		}
		assertEquals(Color.RED, WallpaperShadow.wallpaper.getPixel(0, 0));
	}

	@Test
	public void createShortcutPinsTheFolder() throws Exception {
		// Pins a shortcut to Docs; the shadowed ShortcutManager then lists it as pinned.
		browse.createShortcut(new File(home, "Docs").getPath(), true);
		AppHost.idle();
		List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		Intent open = pinned.get(0).getIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(BrowseActivity.class.getName(), open.getComponent().getClassName());
		// The shortcut opens BrowseActivity with the folder path as its data.
		assertEquals(new File(home, "Docs").getPath(), open.getData().getPath());
	}

	@Test
	public void setAsRingtoneSetsTheDefault() throws Exception {
		browse.setAsRingtone(items(activity, "a.mp3").iterator().next().getPath());
		AppHost.idle();
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone is read back through RingtoneManager and must point at the file.
		assertEquals(new File(home, "a.mp3").getPath(), tone.getPath());
	}

	// ---------------------------------------------------------------- helpers

	/** Shares names with an installed app that takes action, and returns the intent it was sent. */
	private Intent share(String action, String... names) throws Exception {
		// An activity the package manager will list for the share.
		ComponentName sender = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(sender);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Any MIME type and the default category, so the resolver matches whatever type the app
		// shares.
		filter.addDataType("*/*");
		pm.addIntentFilterForActivity(sender, filter);
		browse.share(items(activity, names), home.getPath());
		AppHost.idle();
		ListView apps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < apps.getCount(); i++) {
			ResolveInfo info = (ResolveInfo) ((ListItem) apps.getItemAtPosition(i)).getExtra(0);
			// Picks the row by package name, wherever the chooser placed it.
			if (info.activityInfo.packageName.equals(sender.getPackageName())) {
				apps.performItemClick(null, i, i);
			}
		}
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Confirms the intent went to the chosen app and not to another row.
		assertEquals(sender, sent.getComponent());
		return sent;
	}

	/** Runs a toolbar action of the browse screen, as its menu does. */
	private void toolbar(int id) throws Exception {
		// The private field and method are looked up by name, so renaming either in the app breaks
		// this helper; the view argument is passed as null.
		Field bar = BrowseController.class.getDeclaredField("actionBar");
		bar.setAccessible(true);
		Object manager = bar.get(browse);
		Method run = manager.getClass().getDeclaredMethod("onToolbarAction", int.class, View.class);
		run.setAccessible(true);
		run.invoke(manager, id, null);
		AppHost.idle();
	}

	private String clip() {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns the text of the first item of the clipboard's current clip.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}




}
