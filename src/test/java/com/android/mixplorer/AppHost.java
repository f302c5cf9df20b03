/*
 * Gives the tests one entry point to the whole app. launch registers the media provider, builds
 * OperationService, and tells the shadow application to hand that service's binder to bindService.
 * It then starts the manifest's launcher activity with either the default launch intent or the
 * caller's intent retargeted to it. The other helpers read and drive the current page through its
 * FileListAdapter, popup menus and dialogs, and the ones that act call idle afterwards so posted
 * work reaches the screen before assertions. close undoes what start leaves open.
 */
package com.android.mixplorer;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.miwidgets.FileListView;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.services.OperationService;

import media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Does for the tests what the device does for the app: has the MediaStore (the stand-in in stubs/),
 * binds OperationService when the app asks for it (Robolectric hands out no binder by itself), then starts the launcher activity that the
 * manifest names.
 */
public final class AppHost {

	private AppHost() {
	}

	public static ActivityController<BrowseActivity> launch(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The provider is registered under the authority "media" before the activity starts, so
		// queries made while the activity is created already resolve.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Intent service = new Intent(app, OperationService.class);
		// create() runs onCreate, so onBind returns a working binder. The same service instance
		// then answers every bind for this intent.
		OperationService operations = Robolectric.buildService(OperationService.class, service).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName(app, OperationService.class), operations.onBind(service));
		// The launch intent comes from the package manager, so the launcher class follows the
		// manifest rather than being named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent != null) {
			// Only the component is replaced: the caller's action, data and extras are kept. The
			// caller's own intent object is modified and used.
			launch = intent.setComponent(launch.getComponent());
		}
		@SuppressWarnings("unchecked")
		Class<BrowseActivity> launcher = (Class<BrowseActivity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs the activity through create, start, post-create, resume and visible, in
		// that order.
		ActivityController<BrowseActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
		idle();
		return controller;
	}

	/** Starts the app and answers the first-run lock prompt with Cancel, as a user who sets no lock. */
	public static ActivityController<BrowseActivity> start(Intent intent) throws Exception {
		ActivityController<BrowseActivity> controller = launch(intent);
		// The lock prompt must be the newest dialog when launch returns. If launch showed no
		// dialog, this is null and the click throws.
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.cancel).performClick();
		idle();
		return controller;
	}

	/** Closes the dialogs left open, then the app, so the next test starts it anew. */
	public static void close(ActivityController<BrowseActivity> controller) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		// The lifecycle is run down in platform order, and the controller is not used again
		// afterwards.
		controller.pause().stop().destroy();
	}

	/** Waits up to about 20 s for the app's threads to make file exist (or be gone), asserts that they did; the file. */
	public static File await(File file, boolean exists) throws Exception {
		// 40 rounds of idle, each with ten 50 ms sleeps, give about 20 s of real time. The loop
		// exits as soon as the file's state matches.
		for (int i = 0; i < 40 && file.exists() != exists; i++) {
			idle();
		}
		// The path is the assertion message, so a failure names the file.
		assertEquals(file.getPath(), exists, file.exists());
		return file;
	}

	/** Lets the browse threads finish and their results reach the screen. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			// Each round runs queued main-looper work, sleeps 50 ms of real time so background
			// threads can post results, and then advances the looper clock 200 ms to fire delayed
			// messages. Ten rounds give chains of posts time to finish.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
	}

	/** The file names the current page lists, in order. */
	public static List<String> names(BrowseActivity activity) {
		FileListAdapter adapter = (FileListAdapter) activity.getCurrentPage().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItemAt(i).getFileName());
		}
		return names;
	}

	/** The selected ones of those names, in listing order. */
	public static List<String> selected(BrowseActivity activity) {
		FileListAdapter adapter = (FileListAdapter) activity.getCurrentPage().getAdapter();
		List<String> names = new ArrayList<String>();
		// The outer loop follows the listing and the inner loop scans the selection, matched by
		// file name, so the result takes the listing's order rather than the selection's.
		for (String name : names(activity)) {
			for (Object item : adapter.getSelectedItems()) {
				if (((FileItem) item).getFileName().equals(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** A tap in the middle of the row (a tap on the icon selects instead). */
	public static void tap(BrowseActivity activity, int position) throws Exception {
		FileListView list = activity.getCurrentPage();
		// The child index is relative to the first visible row, so position must be on screen or
		// getChildAt returns null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// performItemClick carries no touch point, so the x the list keeps from its last touch is
		// set to the row's centre.
		list.lastTouchX = row.getLeft() + row.getWidth() / 2;
		list.performItemClick(row, position, position);
		idle();
	}

	/** The bar's menu button: the top bar's, or in selection mode the one of the bar holding the commands. */
	public static View overflow(BrowseActivity activity) {
		View button = activity.topBar.findViewById(R.id.overflow);
		// The code falls back only on null, so whenever the top bar holds an overflow button, that
		// button is returned.
		return button != null ? button : activity.findViewById(R.id.bottom_bar).findViewById(R.id.overflow);
	}

	/** Picks the entry id of the menu that popped up last (a command id or string id). */
	public static void pick(int id) throws InterruptedException {
		// The newest popup's content view is taken as a ListView of ListItem entries, which are
		// matched by their sort key.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((ListItem) menu.getItemAtPosition(i)).getSortKey() == id) {
				// Every entry whose key matches is clicked, not just the first. When none match,
				// nothing is clicked and only idle runs.
				menu.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** The listed items of the current page with these names; all of them must be listed. */
	public static Set<FileItem> items(BrowseActivity activity, String... names) {
		FileListAdapter adapter = (FileListAdapter) activity.getCurrentPage().getAdapter();
		// The set keeps insertion order, which is the order of the names argument, not the
		// listing's order.
		Set<FileItem> found = new LinkedHashSet<FileItem>();
		for (String name : names) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (name.equals(adapter.getItemAt(i).getFileName())) {
					found.add(adapter.getItemAt(i));
				}
			}
		}
		// Equal sizes mean each name found exactly one distinct item. A missing name, a name
		// passed twice, or a name listed twice on the page all fail here.
		assertEquals(names.length, found.size());
		return found;
	}

	/** Taps the bar's Add button and picks entry id of its menu. */
	public static void add(BrowseController browse, int id) throws Exception {
		browse.getActivity().findViewById(R.id.button_add).performClick();
		pick(id);
	}

	/** The first view of type with id (-1: any id) under view. */
	public static <T extends View> T find(View view, int id, Class<T> type) {
		// The search is depth-first, parent before children, and -1 matches any id. So find(root,
		// -1, EditText.class) returns the first EditText in tree order.
		if ((id == -1 || view.getId() == id) && type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), id, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void write(File file, String text) throws Exception {
		// Existing content is replaced and the file is created if needed, but its parent folder
		// must already exist.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
