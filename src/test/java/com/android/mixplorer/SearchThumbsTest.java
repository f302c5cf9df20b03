/*
 * Exercises search, thumbnails, tags, metadata, package install and uninstall, drawer categories,
 * the storage bar and Execute against a fixed storage tree, with all-files access granted before
 * the app starts. Tests drive the UI through menu, fromSelection, drawer and the dialogs, then
 * poll AppHost.idle in bounded loops until a thumbnail, file, log or notification appears. Shadows
 * stand in for the media retriever and the package manager, and the host's aapt, ffmpeg, ffprobe
 * and pm script make real APKs, videos and shell calls. Reflection reads or sets private fields of
 * FileItemView, MiPager and FileNode that no view exposes.
 */
package com.android.mixplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.write;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.miwidgets.MiCombo;
import com.android.miwidgets.FileItemView;
import com.android.miwidgets.FileListView;
import com.android.miwidgets.MiDatePicker;
import com.android.miwidgets.MiPager;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.activities.PreferenceActivity;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.FileNode;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.ViewMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search, thumbnails, tags, metadata, APKs, categories and Execute, run from the browse screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchThumbsTest {

	/**
	 * Storage root; files the tests build outside it go to its parent so they never show in a
	 * listing.
	 */
	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	/**
	 * The activity's browse controller, used for browsing, refreshing, tasks and view modes
	 * without going through views.
	 */
	private BrowseController browse;

	/**
	 * Docs/old.txt is backdated about three years (3 × 365 days of 86,400,000 ms, in long
	 * arithmetic), Docs/big.txt is 3000 bytes, small.log one byte and pic.png a red 64x64 PNG.
	 * Access is granted and the root registered as an external dir before the app starts.
	 */
	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		new File(home, "Docs").mkdirs();
		write(new File(home, "Docs/old.txt"), "x");
		new File(home, "Docs/old.txt").setLastModified(System.currentTimeMillis() - 3L * 365 * 86400000);
		write(new File(home, "Docs/big.txt"), "x".repeat(3000));
		write(new File(home, "small.log"), "x");
		png(new File(home, "pic.png"), Color.RED);
		// All-files access, as a user grants it.
		Application host = RuntimeEnvironment.getApplication();
		shadowOf(host.getPackageManager()).setPackagesForUid(host.getApplicationInfo().uid, host.getPackageName());
		shadowOf(host).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		ShadowEnvironment.addExternalDir(home.getPath());
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	/**
	 * Each row is a query followed by the names it must find, indexed by SearchMode's ordinal, so
	 * a new mode needs a row in the same place or the loop runs off the array. Every pass browses
	 * the root first, so each search starts from the same folder whatever page the previous one
	 * left. For example, L finds old.txt and small.log, while TXT finds big.txt and old.txt.
	 */
	@Test
	public void searchByNameInEachMode() throws Exception {
		String[][] modes = {{"L", "old.txt", "small.log"}, {"SM", "small.log"}, {"TXT", "big.txt", "old.txt"}, {"PIC.PNG", "pic.png"},
				{"[bo].*\\.txt", "big.txt", "old.txt"}};
		for (SearchMode mode : SearchMode.values()) {
			String[] expected = modes[mode.ordinal()];
			browse.browse(browse.getCurrentList(), home.getPath());
			AppHost.idle();
			Dialog dialog = searchDialog(expected[0]);
			((MiCombo) dialog.findViewById(R.id.search_align)).setSelection(mode.ordinal());
			assertEquals(mode.name(), List.of(expected).subList(1, expected.length), runSearch(dialog));
		}
		// Tapping the first result of the last search opens a ListDialog.
		AppHost.tap(activity, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog);
	}

	/**
	 * ancient.txt is ten years old and old.txt three; the range from five years ago to one year
	 * ago keeps only old.txt, while the newer files and ancient.txt fall outside it.
	 */
	@Test
	public void searchByDate() throws Exception {
		write(new File(home, "ancient.txt"), "x");
		new File(home, "ancient.txt").setLastModified(System.currentTimeMillis() - 10L * 365 * 86400000);
		Dialog dialog = searchDialog("t");
		pickDate(dialog, R.id.input_after, 5);
		pickDate(dialog, R.id.input_before, 1);
		assertEquals(List.of("old.txt"), runSearch(dialog));
	}

	/** Sets the date field to years ago through its date picker. */
	private static void pickDate(Dialog dialog, int field, int years) {
		dialog.findViewById(field).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// years * 365L forces long arithmetic; in int, 365 days of 86,400,000 ms already overflow.
		find(picker.getWindow().getDecorView(), R.id.datePicker, MiDatePicker.class)
				.setDate(System.currentTimeMillis() - years * 365L * 86400000, null);
		picker.findViewById(R.id.ok).performClick();
	}

	/**
	 * Bigger is 2 in the field's default unit and smaller is emptied. Only big.txt, at 3000 bytes,
	 * passes, so the empty field sets no upper limit and the one-byte files fall below the lower
	 * one.
	 */
	@Test
	public void searchBySizeWithEmptiedField() throws Exception {
		Dialog dialog = searchDialog("t");
		((EditText) dialog.findViewById(R.id.input_bigger)).setText("2");
		((EditText) dialog.findViewById(R.id.input_smaller)).setText("");
		assertEquals(List.of("big.txt"), runSearch(dialog));
	}

	/**
	 * huge.txt is 2 << 20 = 2,097,152 bytes. With the units the two combos pick, the range must
	 * hold big.txt's 3000 bytes and exclude both huge.txt and the one-byte files.
	 */
	@Test
	public void searchBySizeRangeInUnits() throws Exception {
		write(new File(home, "huge.txt"), "x".repeat(2 << 20));
		Dialog dialog = searchDialog("t");
		((EditText) dialog.findViewById(R.id.input_bigger)).setText("2000");
		((MiCombo) dialog.findViewById(R.id.bigger_unit)).setSelection(0);
		((EditText) dialog.findViewById(R.id.input_smaller)).setText("1");
		((MiCombo) dialog.findViewById(R.id.smaller_unit)).setSelection(2);
		assertEquals(List.of("big.txt"), runSearch(dialog));
	}

	/**
	 * The first thumbnail leaves exactly one file in the cache folder. After that file is
	 * overwritten with blue and the cache is cleared, the thumbnail and the cached file must be
	 * red again, so the new thumbnail was made from pic.png and not read from the stale copy.
	 */
	@Test
	public void thumbnailReachesRowAndClearCacheRemakesIt() throws Exception {
		thumb("pic.png", Color.RED);
		File[] cached = new File(FileUtils.getThumbCacheDir()).listFiles();
		assertEquals(1, cached.length);
		// A stale copy on disk: a cleared cache makes the thumbnail anew from the picture.
		png(cached[0], Color.BLUE);
		menu(R.id.menu_clear_cache);
		thumb("pic.png", Color.RED);
		// Pixel (4,4) of the rewritten cache file decides, and the file's length bounds the byte
		// array.
		assertEquals(Color.RED, BitmapFactory.decodeByteArray(Files.readAllBytes(cached[0].toPath()), 0, (int) cached[0].length()).getPixel(4, 4));
	}

	/**
	 * Settings opens for a result; the test builds that activity from the same intent, clicks its
	 * modify button and picks row 5 of the dialog's list. The cache must empty within 20 idle
	 * rounds, and once the result is handed back and the page refreshed, a new thumbnail is cached
	 * again.
	 */
	@Test
	public void settingsClearThumbnailsRemovesTheDiskCopies() throws Exception {
		thumb("pic.png", Color.RED);
		File cache = new File(FileUtils.getThumbCacheDir());
		assertEquals(1, cache.list().length);
		menu(R.id.menu_settings);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, request.intent).setup().get();
		settings.findViewById(R.id.settings_modify).performClick();
		AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class).performItemClick(null, 5, 5);
		for (int i = 0; i < 20 && cache.list().length > 0; i++) {
			AppHost.idle();
		}
		assertEquals(0, cache.list().length);
		settings.finish();
		// Delivers the settings result with the code settings set, as if it had finished on a
		// device.
		shadowOf(activity).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
		browse.refresh((String) null);
		thumb("pic.png", Color.RED);
		assertEquals(1, cache.list().length);
	}

	/**
	 * An 8x8 JPEG is written and its EXIF model set by ExifInterface, which rewrites the file; the
	 * metadata dialog must then show the model line.
	 */
	@Test
	public void jpegMetadataShowsCameraModel() throws Exception {
		File jpeg = new File(home, "cam.jpg");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(jpeg)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_MODEL, "Cam X1");
		exif.saveAttributes();
		fromSelection("cam.jpg", R.id.menu_metadata);
		assertTrue(dialogText(), dialogText().contains("Model: Cam X1"));
	}

	@Test
	public void mp3TagEditSavedAndReadBack() throws Exception {
		// Length before tagging; the wait below ends once the length differs and the file exists.
		File mp3 = mp3(new File(home, "song.mp3"));
		long untagged = mp3.length();
		fromSelection("song.mp3", R.id.menu_metadata);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.string.meta_title)).setText("Blue Song");
		((EditText) dialog.findViewById(R.string.meta_artist)).setText("Band");
		// The cover field opens its own dialog, where the path of pic.png is typed.
		dialog.findViewById(R.string.media_image).performClick();
		Dialog cover = ShadowDialog.getLatestDialog();
		find(cover.getWindow().getDecorView(), -1, EditText.class).setText(new File(home, "pic.png").getPath());
		cover.findViewById(R.id.ok).performClick();
		dialog.findViewById(R.id.ok).performClick();
		// Polls at most 20 idle rounds; mp3agic then reads the saved tag back.
		for (int i = 0; i < 20 && (mp3.length() == untagged || !mp3.exists()); i++) {
			AppHost.idle();
		}
		com.mpatric.mp3agic.Mp3File saved = new com.mpatric.mp3agic.Mp3File(mp3);
		assertEquals("Blue Song", saved.getId3v2Tag().getTitle());
		assertEquals("Band", saved.getId3v2Tag().getArtist());
		// The cover came from a PNG, yet it must read back as image/jpeg.
		assertEquals("image/jpeg", saved.getId3v2Tag().getAlbumImageMimeType());
	}

	/**
	 * The APK's adaptive icon is green, so its thumbnail must be green. A package of the same name
	 * at version 1.1 is put in the shadow package manager, and the info dialog must show the APK's
	 * 1.2, its camera permission and the installed-version line with 1.1.
	 */
	@Test
	public void apkInfoAndThumbnail() throws Exception {
		apk();
		browse.refresh((String) null);
		thumb("demo.apk", Color.GREEN);
		PackageInfo installed = app("org.example.demo", "old.apk", 0);
		installed.versionName = "1.1";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		fromSelection("demo.apk", R.id.menu_metadata);
		String info = dialogText();
		assertTrue(info, info.contains("org.example.demo") && info.contains(": 1.2") && info.contains("android.permission.CAMERA"));
		assertTrue(info, info.contains(StringResources.getPlainString(R.string.installed_version) + ": 1.1"));
	}

	/** An APK made by Debian's aapt: package org.example.demo 1.2, a green adaptive icon, the camera permission. */
	private File apk() throws Exception {
		// The sources go beside the root, not in it, so they never appear in a listing.
		File src = new File(home.getParentFile(), "apksrc");
		new File(src, "res/mipmap-anydpi-v26").mkdirs();
		new File(src, "res/values").mkdirs();
		write(new File(src, "res/values/colors.xml"), "<resources><color name=\"green\">#ff00ff00</color></resources>");
		write(new File(src, "res/mipmap-anydpi-v26/icon.xml"), "<adaptive-icon xmlns:android=\"http://schemas.android.com/apk/res/android\">"
				+ "<background android:drawable=\"@color/green\"/><foreground android:drawable=\"@color/green\"/></adaptive-icon>");
		write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"org.example.demo\" android:versionCode=\"7\" android:versionName=\"1.2\">"
				+ "<uses-permission android:name=\"android.permission.CAMERA\"/>"
				+ "<application android:icon=\"@mipmap/icon\" android:label=\"Demo\"/></manifest>");
		File apk = new File(home, "demo.apk");
		// Needs aapt on PATH and framework-res.apk at that path; a nonzero exit fails the test
		// here. The -f flag overwrites an existing demo.apk, which the uninstall test needs
		// because app() writes a placeholder there first.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		return apk;
	}

	/**
	 * Each row is a drawer title followed by the names it must list, compared as sets so order and
	 * repeats do not matter. The two packages get files user.apk and sys.apk, the second flagged
	 * as a system app. User apps is checked only for holding user.apk and not sys.apk, so other
	 * user packages may also appear.
	 */
	@Test
	public void eachDrawerCategoryListsItsFiles() throws Exception {
		mp3(new File(home, "song.mp3"));
		write(new File(home, "clip.mp4"), "v");
		write(new File(home, "a.zip"), "z");
		shadowOf(activity.getPackageManager()).installPackage(app("org.example.user", "user.apk", 0));
		shadowOf(activity.getPackageManager()).installPackage(app("org.example.sys", "sys.apk", ApplicationInfo.FLAG_SYSTEM));
		String[][] rows = {{"Images", "pic.png"}, {"Audio", "song.mp3"}, {"Videos", "clip.mp4"},
				{"Documents", "big.txt", "old.txt", "small.log"}, {"Archives", "a.zip"}, {"APK files", "sys.apk", "user.apk"},
				{"Other", "a.zip", "big.txt", "old.txt", "small.log", "sys.apk", "user.apk"},
				{"All media", "a.zip", "big.txt", "clip.mp4", "old.txt", "pic.png", "small.log", "song.mp3", "sys.apk", "user.apk"},
				{"Folders", "Docs"}, {"System apps", "sys.apk"}};
		// Each category is opened from whatever page the previous one left.
		for (String[] row : rows) {
			drawer(row[0]);
			assertEquals(row[0], new TreeSet<String>(List.of(row).subList(1, row.length)), new TreeSet<String>(AppHost.names(activity)));
		}
		drawer("User apps");
		assertTrue(AppHost.names(activity).contains("user.apk"));
		assertFalse(AppHost.names(activity).contains("sys.apk"));
	}

	/**
	 * Registers StatFs figures for the root (2^20 blocks, 2^19 free and available), copies pic.png
	 * with the selection's copy button, opens Docs and confirms the first task there, then waits
	 * for Docs/pic.png. Images must then list both copies.
	 */
	@Test
	public void aPictureTheAppCopiesShowsUnderImages() throws Exception {
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		FileListView list = activity.getCurrentPage();
		int row = AppHost.names(activity).indexOf("pic.png");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		activity.findViewById(R.id.menu_copy).performClick();
		AppHost.idle();
		AppHost.tap(activity, AppHost.names(activity).indexOf("Docs"));
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.await(new File(home, "Docs/pic.png"), true);
		drawer("Images");
		assertEquals(List.of("pic.png", "pic.png"), AppHost.names(activity));
	}

	/** Opens the drawer and taps its row titled title. */
	private void drawer(String title) throws Exception {
		activity.topBar.findViewById(R.id.toggle).performClick();
		AppHost.idle();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((ListItem) drawer.getAdapter().getItem(i)).getTitle().toString())) {
				// Children cover only the visible rows, so the adapter position is shifted by the
				// first visible one to reach the row's view.
				drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	/**
	 * Writes a three-byte placeholder at root/file and points sourceDir at it, so package lists
	 * show that file's name; flags carries FLAG_SYSTEM when a system app is wanted.
	 */
	private PackageInfo app(String name, String file, int flags) throws Exception {
		write(new File(home, file), "apk");
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = new File(home, file).getPath();
		info.applicationInfo.flags = flags;
		return info;
	}

	/**
	 * Docs/pic.txt also matches pic but is not a picture, so searching from the Images page must
	 * find only pic.png.
	 */
	@Test
	public void searchInCategoryPageSearchesThatCategory() throws Exception {
		write(new File(home, "Docs/pic.txt"), "x");
		drawer("Images");
		menu(R.id.menu_search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), -1, EditText.class).setText("pic");
		dialog.findViewById(R.id.ok).performClick();
		// OK starts an activity; its intent is handed back to the running activity with newIntent
		// before the result is read.
		app.newIntent(shadowOf(activity).getNextStartedActivity());
		AppHost.idle();
		assertEquals(List.of("pic.png"), AppHost.names(activity));
	}

	/**
	 * pic.png is the only image, so the Images segment holds its bytes and a count of 1, both on
	 * the start page and after Images is opened.
	 */
	@Test
	public void storageBarShowsBytesAndCount() throws Exception {
		long bytes = new File(home, "pic.png").length();
		assertEquals(List.of(bytes, 1L), segment("Images"));
		drawer("Images");
		assertEquals(List.of(bytes, 1L), segment("Images"));
	}

	/** The bytes and the count that the storage bar's segment of title shows. */
	private List<Long> segment(String title) throws Exception {
		// segments is a private Set of MiPager read by reflection; each segment's title, startTime
		// and endValue fields are read the same way.
		Field segments = MiPager.class.getDeclaredField("segments");
		segments.setAccessible(true);
		for (Object segment : (Set<?>) segments.get(browse.getPager())) {
			if (title.equals(field(segment, "title"))) {
				return List.of((Long) field(segment, "startTime"), (Long) field(segment, "endValue"));
			}
		}
		throw new AssertionError("no segment " + title + " of " + segments.get(browse.getPager()));
	}

	/**
	 * getDeclaredField looks only at the object's own class, so fields inherited from a superclass
	 * are not found.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void installRunsPmOfTheRootShell() throws Exception {
		// The device's package manager: src/test/bin/pm, first on the shell's PATH (see the pom), logs its call.
		File log = new File("target/pm.log");
		// A log left by an earlier test would end the wait at once, so it is deleted first.
		log.delete();
		File apk = apk();
		fromSelection("demo.apk", R.id.menu_install);
		// Polls up to 20 idle rounds until pm has written its log, which must hold exactly the one
		// install line with -r and the APK path.
		for (int i = 0; i < 20 && !log.exists(); i++) {
			AppHost.idle();
		}
		assertEquals("install -r " + apk.getPath() + "\n", AppHost.read(log));
	}

	/**
	 * The package is registered with demo.apk as its source, apk() then writes the real APK over
	 * the placeholder, and the shadow below drops the package once pm logs its uninstall. After
	 * the summary reports it, one more idle round runs before the listing is checked.
	 */
	@Test
	@Config(shadows = PmPackageManager.class)
	public void uninstallThroughPmLeavesTheUserAppList() throws Exception {
		new File("target/pm.log").delete();
		PackageInfo installed = app("org.example.demo", "demo.apk", 0);
		installed.versionName = "1.2";
		apk();
		shadowOf(activity.getPackageManager()).installPackage(installed);
		drawer("User apps");
		fromSelection("demo.apk", R.id.menu_uninstall);
		for (int i = 0; i < 20 && !"1 of 1 apps uninstalled".equals(summary()); i++) {
			AppHost.idle();
		}
		assertEquals("1 of 1 apps uninstalled", summary());
		AppHost.idle();
		assertFalse(AppHost.names(activity).contains("demo.apk"));
	}

	/** The device's package manager after pm: a package that target/pm.log says was uninstalled is gone. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class PmPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Runs on every package lookup: if the log holds the line uninstall name, the package is
		 * removed first, so this lookup and later ones no longer find it.
		 */
		@Override
		@Implementation
		protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
			File log = new File("target/pm.log");
			try {
				if (log.exists() && AppHost.read(log).contains("uninstall " + name + "\n")) {
					removePackage(name);
				}
			} catch (Exception e) {
				// getPackageInfo may only throw NameNotFoundException, so read errors are rethrown
				// unchecked.
				throw new AssertionError(e);
			}
			return super.getPackageInfo(name, flags);
		}
	}

	/**
	 * Setting FileNode's private rooted field to false on AppImpl.history makes install go through
	 * an activity started for a result. That request must have code 113 and a view intent for the
	 * APK with the package-archive type, and returning RESULT_OK must post the summary.
	 */
	@Test
	public void installWithoutRootStartsTheSystemInstaller() throws Exception {
		File apk = apk();
		// A device without root: the shell helper's probe found no su.
		Field rooted = FileNode.class.getDeclaredField("rooted");
		rooted.setAccessible(true);
		rooted.set(AppImpl.history, false);
		fromSelection("demo.apk", R.id.menu_install);
		ShadowActivity.IntentForResult started = null;
		// The start is polled for up to 20 idle rounds; if none comes, started stays null and the
		// assertion below fails.
		for (int i = 0; i < 20 && started == null; i++) {
			AppHost.idle();
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertEquals(113, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals(Uri.fromFile(apk), started.intent.getData());
		assertEquals("application/vnd.android.package-archive", started.intent.getType());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		for (int i = 0; i < 20 && !"1 of 1 apps installed".equals(summary()); i++) {
			AppHost.idle();
		}
		assertEquals("1 of 1 apps installed", summary());
	}

	/** Long-presses the row of name, then picks id from the selection's overflow menu. */
	private void fromSelection(String name, int id) throws Exception {
		// A file made after the last listing is not shown yet, so the page is refreshed first.
		if (!AppHost.names(activity).contains(name)) {
			browse.refresh((String) null);
			AppHost.idle();
		}
		FileListView list = activity.getCurrentPage();
		int row = AppHost.names(activity).indexOf(name);
		// The adapter row is shifted by the first visible position to reach its child view.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		menu(id);
	}

	/** Picks id from the overflow menu: the main menu, or the selection's menu while items are selected. */
	private void menu(int id) throws Exception {
		// AppHost.pick reads the popup the overflow click opens, so the two calls must stay in
		// this order.
		AppHost.overflow(activity).performClick();
		AppHost.pick(id);
	}

	/** The text of the install summary notification, once it is posted. */
	private String summary() {
		// Reads the notification posted with tag 1111 and id 1111; it is null until posted, which
		// lets callers poll on it.
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification("1111", 1111);
		return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Execute runs ls in the current folder, the root, and toasts its output; the expected text
	 * lists exactly the three root entries, one per line.
	 */
	@Test
	public void executePrintsTheOutputOfLsInTheFolder() throws Exception {
		menu(R.id.menu_execute);
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), -1, EditText.class).setText("ls");
		dialog.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 20 && ShadowToast.getLatestToast() == null; i++) {
			AppHost.idle();
		}
		assertEquals("Docs\npic.png\nsmall.log\n", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With Mp3Retriever as the media retriever, the green cover of cover.mp3 must become its
	 * thumbnail.
	 */
	@Test
	@Config(shadows = Mp3Retriever.class)
	public void audioThumbnailIsItsCoverArt() throws Exception {
		coverMp3();
		browse.refresh((String) null);
		thumb("cover.mp3", Color.GREEN);
	}

	/**
	 * The cover dialog's remove button drops the picture. After OK the file is re-read until its
	 * title is Bare, and then it must hold no album image.
	 */
	@Test
	public void mp3CoverRemovedAndSaved() throws Exception {
		File mp3 = coverMp3();
		fromSelection("cover.mp3", R.id.menu_metadata);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.string.meta_title)).setText("Bare");
		dialog.findViewById(R.string.media_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.string.remove).performClick();
		dialog.findViewById(R.id.ok).performClick();
		ID3v2 saved = null;
		for (int i = 0; i < 20 && (saved == null || !"Bare".equals(saved.getTitle())); i++) {
			AppHost.idle();
			// While the rewrite is under way mp3agic can throw; such a read counts as not yet
			// saved and the loop tries again.
			try {
				saved = new com.mpatric.mp3agic.Mp3File(mp3).getId3v2Tag();
			} catch (Exception e) {
				// Not yet rewritten in full.
			}
		}
		assertEquals("Bare", saved.getTitle());
		assertEquals(null, saved.getAlbumImage());
	}

	/** cover.mp3: an mp3 whose ID3v2 tag holds a green PNG cover. */
	private File coverMp3() throws Exception {
		// The art and the plain mp3 go beside the root, so only cover.mp3 appears in listings.
		File art = new File(home.getParentFile(), "art.png");
		png(art, Color.GREEN);
		ID3v2 tag = new ID3v24Tag();
		tag.setAlbumImage(Files.readAllBytes(art.toPath()), "image/png");
		// mp3agic's save writes a new file at the given path and leaves plain.mp3 as it was.
		com.mpatric.mp3agic.Mp3File plain = new com.mpatric.mp3agic.Mp3File(mp3(new File(home.getParentFile(), "plain.mp3")));
		plain.setId3v2Tag(tag);
		plain.save(new File(home, "cover.mp3").getPath());
		return new File(home, "cover.mp3");
	}

	/** The device's media retriever, for mp3 files: their ID3v2 cover, read with mp3agic. */
	@Implements(MediaMetadataRetriever.class)
	public static class Mp3Retriever {
		/**
		 * Tag of the file last given to setDataSource; null for a file without an ID3v2 tag.
		 */
		private ID3v2 tag;

		@Implementation
		protected void setDataSource(String path) throws Exception {
			// mp3agic throws on files it cannot parse, so this shadow only suits mp3 sources.
			tag = new com.mpatric.mp3agic.Mp3File(path).getId3v2Tag();
		}

		@Implementation
		protected byte[] getEmbeddedPicture() {
			return tag == null ? null : tag.getAlbumImage();
		}
	}

	/**
	 * A frame of the green clip must become its thumbnail, within the colour tolerance of near.
	 */
	@Test
	@Config(shadows = VideoRetriever.class)
	public void videoThumbnailIsAFrame() throws Exception {
		video();
		browse.refresh((String) null);
		thumb("clip.mp4", Color.GREEN);
	}

	/**
	 * The title ffmpeg wrote must appear after a colon in the metadata dialog.
	 */
	@Test
	@Config(shadows = VideoRetriever.class)
	public void videoMetadataShowsTitle() throws Exception {
		video();
		fromSelection("clip.mp4", R.id.menu_metadata);
		assertTrue(dialogText(), dialogText().contains(": Clip"));
	}

	/** A one-second green 64x64 video titled Clip, made by Debian's ffmpeg. */
	private File video() throws Exception {
		File clip = new File(home, "clip.mp4");
		// Needs ffmpeg on PATH; the lavfi color source gives one second of solid 0x00ff00 frames
		// at 64x64, encoded as MPEG-4.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=0x00ff00:s=64x64:d=1",
				"-metadata", "title=Clip", "-c:v", "mpeg4", clip.getPath()).inheritIO().start().waitFor());
		return clip;
	}

	/** The device's media retriever, for videos: size and title from ffprobe, frames from ffmpeg. */
	@Implements(MediaMetadataRetriever.class)
	public static class VideoRetriever {
		private String path;

		@Implementation
		protected void setDataSource(String path) {
			this.path = path;
		}

		@Implementation
		protected byte[] getEmbeddedPicture() {
			return null;
		}

		@Implementation
		protected String extractMetadata(int key) throws Exception {
			// Maps the key to the prefix of its ffprobe line; any other key leaves name null, so
			// no line matches and null is returned.
			String name = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "width="
					: key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "height="
					: key == MediaMetadataRetriever.METADATA_KEY_TITLE ? "TAG:title="
					: key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "duration=" : null;
			// ffprobe runs afresh on every call and prints bare key=value lines without section
			// headers, for example width=64 or duration=1.000000.
			String probe = new String(run("ffprobe", "-v", "error", "-show_entries", "stream=width,height:format=duration:format_tags=title",
					"-of", "default=nw=1", path));
			for (String line : probe.split("\n")) {
				if (name != null && line.startsWith(name)) {
					String value = line.substring(name.length());
					// Duration comes in seconds and is returned in whole milliseconds: 1.000000
					// becomes 1000.
					return name.equals("duration=") ? String.valueOf((long) (Double.parseDouble(value) * 1000)) : value;
				}
			}
			return null;
		}

		@Implementation
		protected Bitmap getFrameAtTime(long time, int option, MediaMetadataRetriever.BitmapParams params) throws Exception {
			// time and option are ignored: ffmpeg always decodes the first frame and pipes it out
			// as one PNG.
			byte[] png = run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		}

		@Implementation
		protected Bitmap getScaledFrameAtTime(long time, int option, int width, int height, MediaMetadataRetriever.BitmapParams params)
				throws Exception {
			// Scales that frame to the requested size with filtering.
			return Bitmap.createScaledBitmap(getFrameAtTime(time, option, params), width, height, true);
		}

		private static byte[] run(String... command) throws Exception {
			// Returns everything the process writes to stdout, read until the stream ends; stderr
			// is not read.
			return new ProcessBuilder(command).start().getInputStream().readAllBytes();
		}
	}

	/** An untagged mp3 of 20 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
	private static File mp3(File file) throws Exception {
		// A 4-byte header is copied in at every 417-byte step, so 20 frames fill 8340 bytes and
		// the rest of each frame stays zero.
		byte[] frames = new byte[417 * 20];
		for (int i = 0; i < frames.length; i += 417) {
			System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, frames, i, 4);
		}
		Files.write(file.toPath(), frames);
		return file;
	}

	/** All the text that the latest dialog shows. */
	private static String dialogText() {
		StringBuilder text = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		return text.toString();
	}

	/**
	 * Depth-first: each TextView's text, EditTexts included, is followed by a newline, so labels
	 * and values come out in view order.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/**
	 * In the analyzed list mode the folder's row must show the picture inside it; Pics holds only
	 * a blue one.
	 */
	@Test
	public void folderPreviewShowsItsPicture() throws Exception {
		new File(home, "Pics").mkdirs();
		png(new File(home, "Pics/a.png"), Color.BLUE);
		browse.applyValue(browse.getCurrentList(), ViewMode.LIST_ANALYZED);
		thumb("Pics", Color.BLUE);
	}

	/** Waits for the row of name to show a thumbnail of color, as the thumbnail loader sets it. */
	private void thumb(String name, int color) throws Exception {
		// icon is FileItemView's private field holding the drawable the row shows.
		Field icon = FileItemView.class.getDeclaredField("icon");
		icon.setAccessible(true);
		// Up to 40 idle rounds. A name not yet listed gives position -1 and an off-screen row has
		// no child; both leave row null and the loop keeps waiting.
		for (int i = 0; i < 40; i++) {
			AppHost.idle();
			int position = AppHost.names(activity).indexOf(name);
			View row = activity.getCurrentPage().getChildAt(position - activity.getCurrentPage().getFirstVisiblePosition());
			Object shown = row == null ? null : icon.get(row);
			// Only a bitmap whose pixel (30,30) is near the colour counts; the source images are
			// solid, so an inner pixel stands for the whole.
			if (shown instanceof BitmapDrawable && near(((BitmapDrawable) shown).getBitmap().getPixel(30, 30), color)) {
				return;
			}
		}
		throw new AssertionError("no thumbnail for " + name);
	}

	/** Colours alike but for the rounding of a video's colour space. */
	private static boolean near(int a, int b) {
		// Sums the absolute channel differences and ignores alpha: (0,255,0) against (3,250,2)
		// gives 10, which passes the limit of 30.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
	}

	private static void png(File file, int color) throws Exception {
		// A solid 64x64 image, saved lossless at quality 100.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Opens search from the overflow menu and types the name; callers set any other fields before
	 * runSearch.
	 */
	private Dialog searchDialog(String name) throws Exception {
		menu(R.id.menu_search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText(name);
		return dialog;
	}

	private List<String> runSearch(Dialog dialog) throws Exception {
		// Names are read after two idle rounds following OK, from the page the search leaves
		// current.
		dialog.findViewById(R.id.ok).performClick();
		AppHost.idle();
		AppHost.idle();
		return AppHost.names(activity);
	}
}
