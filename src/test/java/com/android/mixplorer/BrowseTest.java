/*
 * Drives the browse screen under Robolectric against a small external-storage tree, built anew in
 * fill before each test. Each test starts the app through AppHost, clicks views, popup entries and
 * list rows, then checks the current page adapter's folder path and the listed or selected names.
 * The start, adapter, pick and sort helpers keep activity and app in fields, so every step acts on
 * the current page of the running activity, and close tears the app down afterwards. Popups are
 * found as Robolectric's latest popup window or dialog, so each pick must follow the click that
 * opened its menu.
 */
package com.android.mixplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.SortMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing local storage from the start screen, driven through the views as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Storage root that every expected path is built from; the first page lists this folder.
	 */
	private File home;
	/**
	 * Controller of the running activity; null before start and after close, which is how close
	 * knows there is nothing to tear down.
	 */
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;

	/**
	 * The root holds Documents/report.txt (10 bytes), b.txt (300) and a.txt (2000); a.txt gets the
	 * earlier modification stamp (1,000,000,000,000 ms against 1,500,000,000,000), so size order
	 * and date order differ from name order where the sort test needs them to.
	 */
	@Before
	public void fill() throws Exception {
		home = Environment.getExternalStorageDirectory();
		new File(home, "Documents").mkdirs();
		write(new File(home, "Documents/report.txt"), 10);
		write(new File(home, "b.txt"), 300);
		write(new File(home, "a.txt"), 2000);
		new File(home, "a.txt").setLastModified(1000000000000L);
		new File(home, "b.txt").setLastModified(1500000000000L);
	}

	/** Closes the app as the device does when it ends, so the next test starts it anew. */
	@After
	public void close() {
		// A test that fails before start leaves app null; pause, stop and destroy run in the order
		// the activity lifecycle needs.
		if (app != null) {
			app.pause().stop().destroy();
			app = null;
		}
	}

	/**
	 * The first page shows the root with the folder first, then the files by name; after the list
	 * is measured and laid out at its own size, row 0 must span the list's full width.
	 */
	@Test
	public void startShowsStorageListing() throws Exception {
		start();
		assertEquals(home.getPath(), adapter().getPath());
		assertEquals(List.of("Documents", "a.txt", "b.txt"), AppHost.names(activity));
		FileListView list = activity.getCurrentPage();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
	}

	/**
	 * Row 0 is Documents, the only folder, since folders are listed first; tapping it makes the
	 * adapter's path that folder.
	 */
	@Test
	public void openingFolderListsItsFiles() throws Exception {
		start();
		AppHost.tap(activity, 0);
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		assertEquals(List.of("report.txt"), AppHost.names(activity));
	}

	/**
	 * trip.zip holds one entry, notes/n.txt, so the zip's root shows just the notes folder. The
	 * first back leaves the zip for Documents, the second reaches the root with the activity still
	 * running, and only the third finishes it.
	 */
	@Test
	public void backGoesUpFromAFolderAndFromAZipsRoot() throws Exception {
		// The entry gets no bytes; closing the stream finishes the archive so the file reads as a
		// zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "Documents/trip.zip")))) {
			zip.putNextEntry(new ZipEntry("notes/n.txt"));
		}
		start();
		AppHost.tap(activity, 0);
		// Documents holds report.txt and trip.zip; the row index is looked up by name rather than
		// fixed.
		AppHost.tap(activity, AppHost.names(activity).indexOf("trip.zip"));
		assertEquals(List.of("notes"), AppHost.names(activity));
		activity.onBackPressed();
		AppHost.idle();
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		activity.onBackPressed();
		AppHost.idle();
		assertEquals(home.getPath(), adapter().getPath());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * photo.png is added so the type filter has a non-text file to keep. The find box narrows the
	 * names to b.txt, back clears it and restores all four entries, and the first type in the
	 * filter dialog leaves only the folder and photo.png.
	 */
	@Test
	public void findAndFilterNarrowTheListing() throws Exception {
		write(new File(home, "photo.png"), 5);
		start();
		activity.findViewById(R.id.button_find).performClick();
		AppHost.idle();
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		((EditText) activity.findViewById(R.id.find_box)).setText("b.");
		AppHost.idle();
		assertEquals(List.of("b.txt"), AppHost.names(activity));
		activity.onBackPressed();
		AppHost.idle();
		assertEquals(List.of("Documents", "a.txt", "b.txt", "photo.png"), AppHost.names(activity));

		AppHost.overflow(activity).performClick();
		pick(R.id.menu_filter);
		// The type list is the ListView inside the latest dialog; clicking its first child picks
		// the first type.
		ListView types = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		types.performItemClick(types.getChildAt(0), 0, 0);
		AppHost.idle();
		assertEquals(List.of("Documents", "photo.png"), AppHost.names(activity));
	}

	/**
	 * Row 0 opens Documents; clicking the first tab opens its menu, and adding a tab gives two
	 * tabs and two pager pages with the new one (index 1) focused and showing the same folder.
	 * Long-pressing the first tab and closing it leaves one tab, still on Documents.
	 */
	@Test
	public void tabsAddAndClose() throws Exception {
		start();
		AppHost.tap(activity, 0);
		activity.getTabHost().getChildAt(0).performClick();
		pick(R.id.menu_add_tab);
		assertEquals(2, tabs().getChildCount());
		assertEquals(2, activity.getPager().getChildCount());
		assertEquals(1, activity.getPager().getFocusedPage());
		assertEquals(List.of("report.txt"), AppHost.names(activity));

		tabs().getChildAt(0).performLongClick();
		pick(R.id.menu_close_tab);
		assertEquals(1, tabs().getChildCount());
		assertEquals(1, activity.getPager().getChildCount());
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
	}

	/**
	 * A long press on row 0 starts a selection holding Documents; the navigation button then opens
	 * the selection menu, where inverse swaps to the two files and all adds the folder back. The
	 * selected names come out in listing order.
	 */
	@Test
	public void selectInverseAndAll() throws Exception {
		start();
		FileListView list = activity.getCurrentPage();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(List.of("Documents"), AppHost.selected(activity));

		activity.topBar.findViewById(R.id.navigation).performClick();
		pick(R.id.select_inverse);
		assertEquals(List.of("a.txt", "b.txt"), AppHost.selected(activity));

		activity.topBar.findViewById(R.id.navigation).performClick();
		pick(R.id.select_all);
		assertEquals(List.of("Documents", "a.txt", "b.txt"), AppHost.selected(activity));
	}

	/**
	 * Documents stays first in every mode. Sizes 300 and 2000 put b.txt first ascending, names put
	 * it first descending, DATE_DESC lists a.txt (stamp 1,000,000,000,000) before b.txt
	 * (1,500,000,000,000) and DATE_ASC reverses that.
	 */
	@Test
	public void sortByNameSizeDate() throws Exception {
		start();
		sort(SortMode.SIZE_ASC);
		assertEquals(List.of("Documents", "b.txt", "a.txt"), AppHost.names(activity));
		sort(SortMode.NAME_DESC);
		assertEquals(List.of("Documents", "b.txt", "a.txt"), AppHost.names(activity));
		sort(SortMode.NAME_ASC);
		assertEquals(List.of("Documents", "a.txt", "b.txt"), AppHost.names(activity));
		sort(SortMode.DATE_DESC);
		assertEquals(List.of("Documents", "a.txt", "b.txt"), AppHost.names(activity));
		sort(SortMode.DATE_ASC);
		assertEquals(List.of("Documents", "b.txt", "a.txt"), AppHost.names(activity));
	}

	/**
	 * .secret stays out of the listing until show-hidden is toggled; once shown it sorts after the
	 * folder and before a.txt.
	 */
	@Test
	public void showHidden() throws Exception {
		write(new File(home, ".secret"), 1);
		start();
		assertEquals(List.of("Documents", "a.txt", "b.txt"), AppHost.names(activity));
		AppHost.overflow(activity).performClick();
		pick(R.id.menu_show_hidden);
		assertEquals(List.of("Documents", ".secret", "a.txt", "b.txt"), AppHost.names(activity));
	}

	/**
	 * Documents is selected by a long press, bookmarked from the overflow menu, then opened from
	 * the drawer.
	 */
	@Test
	public void bookmarkFolderAndOpenFromDrawer() throws Exception {
		start();
		FileListView list = activity.getCurrentPage();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AppHost.overflow(activity).performClick();
		pick(R.id.menu_toggle_bookmark);

		activity.topBar.findViewById(R.id.toggle).performClick();
		AppHost.idle();
		String documents = new File(home, "Documents").getPath();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// Counts drawer rows whose first extra is the storage root: bookmarking a folder must not
		// add a second row for the root.
		int storages = 0;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			storages += home.getPath().equals(((ListItem) drawer.getAdapter().getItem(i)).getExtra(0)) ? 1 : 0;
		}
		assertEquals(1, storages);
		// Every row whose first extra is the Documents path is clicked, since the loop does not
		// stop at the first match.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (documents.equals(((ListItem) drawer.getAdapter().getItem(i)).getExtra(0))) {
				drawer.performItemClick(drawer.getChildAt(i), i, i);
			}
		}
		AppHost.idle();
		assertEquals(documents, adapter().getPath());
		assertEquals(List.of("report.txt"), AppHost.names(activity));
	}

	/**
	 * The first launch accepts 1234 and lists the three root entries. The second launch refuses
	 * 0000, keeps the prompt showing, toasts the failed string and lists nothing, then accepts
	 * 1234 and lists the three entries again.
	 */
	@Test
	public void appLockRefusesWrongKey() throws Exception {
		app = AppHost.launch(null);
		activity = app.get();
		enterKey("1234");
		assertEquals(3, adapter().getCount());
		// Ends the first launch so the second one starts the app anew.
		close();

		app = AppHost.launch(null);
		activity = app.get();
		enterKey("0000");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(StringResources.getPlainString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter().getCount());
		enterKey("1234");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, adapter().getCount());
	}

	/** Types key into the lock prompt and confirms it. */
	private void enterKey(String key) throws Exception {
		// The prompt is Robolectric's latest dialog, so this must run while the lock prompt is the
		// last one shown.
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.input_text)).setText(key);
		prompt.findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	/**
	 * Picks the entry whose sort key is mode's ordinal, so the sort popup's keys must follow
	 * SortMode's declared order.
	 */
	private void sort(SortMode mode) throws Exception {
		activity.findViewById(R.id.button_sort).performClick();
		pick(mode.ordinal());
	}

	/**
	 * The tab strip is the first child of the tab host's second child; tabsAddAndClose counts tabs
	 * through it.
	 */
	private android.view.ViewGroup tabs() {
		return (android.view.ViewGroup) ((android.view.ViewGroup) activity.getTabHost().getChildAt(1)).getChildAt(0);
	}


	/**
	 * Starts the app with a null intent and keeps its controller and activity for the helpers and
	 * for close.
	 */
	private void start() throws Exception {
		app = AppHost.start(null);
		activity = app.get();
	}

	/**
	 * Adapter of the current page; its path is the folder that page lists.
	 */
	private FileListAdapter adapter() {
		return (FileListAdapter) activity.getCurrentPage().getAdapter();
	}



	/** Picks the entry of the open popup menu whose id is id. */
	private void pick(int id) throws Exception {
		// The menu is the content view of the latest popup window. Entries are matched by their
		// sort key, which holds the menu id, and the click passes that id as the row id with a
		// null view.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((ListItem) menu.getAdapter().getItem(i)).getSortKey() == id) {
				menu.performItemClick(null, i, id);
				AppHost.idle();
				return;
			}
		}
		// A missing id fails the test instead of clicking nothing.
		throw new AssertionError("no menu entry " + id);
	}

	/**
	 * Writes size zero bytes; only the length matters to the sort and filter tests.
	 */
	private static void write(File file, int size) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}
}
