/*
 * Opens the settings screen the way the browse screen's toolbar does, taps rows and list items in
 * its dialogs, and checks what reaches the browse screen and the stored settings. start launches
 * the browse activity, fires the settings toolbar action by reflection and captures the intent
 * started for a result. It then sets up the settings activity from that intent. back hands the
 * settings result to the browse screen, and only then do display changes such as the tab bar take
 * effect there. choose and pick drive the list dialogs, and each step idles the main looper so
 * posted work finishes before the assertions.
 */
package com.android.mixplorer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the browse screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Kept so close can tear the browse activity down after each test.
	 */
	private ActivityController<BrowseActivity> app;
	private BrowseActivity browse;
	/**
	 * The intent the browse screen started, reused by back so the result matches the original
	 * request.
	 */
	private Intent request;
	private PreferenceActivity settings;

	@Before
	public void start() throws Exception {
		app = AppHost.start(null);
		browse = app.get();
		// The toolbar handler is private, so it is reached through BrowseController's actionBar
		// field and called with the settings item id and no view, as a tap would call it.
		Object bar = field(BrowseController.class, "actionBar").get(browse.getBrowseController());
		Method run = bar.getClass().getDeclaredMethod("onToolbarAction", int.class, View.class);
		run.setAccessible(true);
		run.invoke(bar, R.id.menu_settings, null);
		ShadowActivity.IntentForResult started = shadowOf(browse).getNextStartedActivityForResult();
		// The browse screen must have started settings for a result with this request code, or the
		// result from back would not be routed to it.
		assertEquals(111, started.requestCode);
		request = started.intent;
		// setup runs create, start and resume, so the rows exist and can be clicked.
		settings = Robolectric.buildActivity(PreferenceActivity.class, request).setup().get();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	@Test
	public void hidingTheTabBarHidesItOnTheBrowseScreen() throws Exception {
		assertEquals(View.VISIBLE, browse.getTabHost().getVisibility());
		// Item 6 of the settings_more list turns the tab bar off; the browse screen shows the
		// change only after back returns the result.
		choose(R.id.settings_more, 6);
		back();
		assertEquals(View.GONE, browse.getTabHost().getVisibility());
	}

	@Test
	public void newSkinWithAColourIsSavedAndApplied() throws Exception {
		settings.findViewById(R.id.settings_skins).performClick();
		// Confirms the first skins dialog; list position 1 then opens the customize dialog for a
		// new skin.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		pick(1);
		Dialog customize = ShadowDialog.getLatestDialog();
		assertEquals("Background dim 100%", ((TextView) customize.findViewById(R.string.background_dim)).getText().toString());
		// Rows in the customize dialog use the ThemeKey ordinal as their view id, so this opens
		// the colour picker for the main bar background.
		customize.findViewById(ThemeKey.BG_BAR_MAIN.ordinal()).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(R.string.color)).setText("FF0000");
		EditText alpha = picker.findViewById(R.string.alpha);
		assertEquals("100", alpha.getText().toString());
		// Alpha is a percentage, 100 by default; 50 becomes the top byte 0x80 of the ARGB colour
		// checked below, over the FF0000 red.
		alpha.setText("50");
		picker.findViewById(R.id.ok).performClick();
		customize.findViewById(R.id.ok).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.string.enter_name)).setText("Red");
		((EditText) name.findViewById(R.string.author)).setText("Me");
		// Confirming the name stores the skin under "Red" and applies it at once, so ThemeManager
		// already returns the new colour.
		name.findViewById(R.id.ok).performClick();
		assertTrue(AppImpl.appSettings.getSkins().containsKey("Red"));
		assertEquals(0x80FF0000, ThemeManager.getColor(ThemeKey.BG_BAR_MAIN));
	}

	@Test
	public void exportThenImportRestoresAChangedSetting() throws Exception {
		// The tab bar is turned off before exporting, so the exported file holds a value that
		// differs from the one set again before import.
		choose(R.id.settings_more, 6);
		choose(R.id.settings_modify, 6);
		File home = Environment.getExternalStorageDirectory();
		// Exactly one .micfg file must appear in external storage, so the test also needs to start
		// with none there.
		String[] saved = home.list((dir, name) -> name.endsWith(".micfg"));
		assertEquals(1, saved.length);
		// The export's broadcast has the browse screen list the new file.
		assertTrue(AppHost.names(browse).contains(saved[0]));
		AppImpl.appSettings.setShowTabBar(true);
		// Delivering a VIEW of the exported file to the running browse activity imports it; the
		// import sets the tab bar back to off and hides it without going through back.
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, saved[0]))));
		AppHost.idle();
		assertFalse(AppImpl.appSettings.isShowTabBar());
		assertEquals(View.GONE, browse.getTabHost().getVisibility());
	}

	@Test
	public void resetBookmarksDropsAnAddedOne() throws Exception {
		String docs = new File(Environment.getExternalStorageDirectory(), "Docs").getPath();
		// The bookmark goes straight into the stored URI list, so the test does not depend on the
		// bookmark UI.
		AppImpl.settings.addUri(MenuType.BOOKMARK.ordinal(), docs, "Docs", "", "", "");
		assertTrue(AppImpl.settings.containsUri(docs, MenuType.BOOKMARK));
		// Position 2 of the settings_modify list resets bookmarks, which drops the one added
		// above.
		choose(R.id.settings_modify, 2);
		assertFalse(AppImpl.settings.containsUri(docs, MenuType.BOOKMARK));
	}

	@Test
	public void aLanguagePackAppliesItsString() throws Exception {
		File pack = Files.createTempDirectory("pack").toFile();
		new File(pack, "res/values").mkdirs();
		AppHost.write(new File(pack, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.android.mixplorer.local.de\"><application/></manifest>");
		AppHost.write(new File(pack, "res/values/strings.xml"), "<resources><string name=\"settings\">Einstellungen</string></resources>");
		File apk = new File(pack, "pack.apk");
		// Builds a resource-only APK with aapt, linked against the host's framework resources; the
		// test fails unless the tool exists and exits with 0.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-S", "res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).directory(pack).inheritIO().start().waitFor());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.mixplorer.local.de";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Both source paths point at the built APK, so resources of the installed package resolve
		// to it.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(browse.getPackageManager()).installPackage(info);
		// The pack is position 1 of the language list. Choosing it retitles settings at once,
		// while the saved setting is checked only after back.
		choose(R.id.settings_langs, 1);
		assertEquals("Einstellungen", settings.getTitle());
		back();
		assertEquals("com.android.mixplorer.local.de", AppImpl.appSettings.getLangs());
	}

	// ---------------------------------------------------------------- helpers

	/** Taps a row of the settings screen, then the item at position of the list it opens, and closes the list. */
	private void choose(int row, int position) throws Exception {
		settings.findViewById(row).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		pick(position);
		list.dismiss();
	}

	private void pick(int position) throws Exception {
		// The list is searched for through the latest dialog's whole view tree; performItemClick
		// gets the position as the item id too.
		ListView list = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		list.performItemClick(null, position, position);
		AppHost.idle();
	}

	/** Leaves the settings screen; the browse screen gets its result. */
	private void back() throws Exception {
		settings.finish();
		// Only the result code goes back, with no data intent, so the browse screen reacts to the
		// code alone.
		shadowOf(browse).receiveResult(request, shadowOf(settings).getResultCode(), null);
		AppHost.idle();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// getDeclaredField finds only fields declared on type itself, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
