/*
 * Starts the app with the intents another app would send, such as view, get-content, send, search
 * and the ringtone picker. Each test then checks which folder the first page shows, which rows are
 * selected, or what result the activity sets. All tests share the tree from fill, reach the
 * running activity through the start and adapter helpers, and close tears it down afterwards.
 */
package com.android.mixplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.listing.FileListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The intents the launcher reads, sent as another app would. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;

	/**
	 * The root holds Documents with notes.txt and report.txt, plus a.txt, each 10 bytes.
	 */
	@Before
	public void fill() throws Exception {
		home = Environment.getExternalStorageDirectory();
		new File(home, "Documents").mkdirs();
		write(new File(home, "Documents/report.txt"));
		write(new File(home, "Documents/notes.txt"));
		write(new File(home, "a.txt"));
	}

	@After
	public void close() {
		if (app != null) {
			app.pause().stop().destroy();
			app = null;
		}
	}

	/**
	 * A view intent for a folder opens it; its two files are listed by name.
	 */
	@Test
	public void viewFolderBrowsesIt() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "Documents"))));
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		assertEquals(List.of("notes.txt", "report.txt"), AppHost.names(activity));
	}

	/**
	 * A view intent for a file opens its parent folder and also shows the dialog of apps to open
	 * the file with.
	 */
	@Test
	public void viewFileBrowsesItsFolderAndOpensIt() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "Documents/report.txt"))));
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		// The opener's choice of apps, shown under the lock prompt.
		Dialog chooser = ShadowDialog.getShownDialogs().get(0);
		assertTrue(chooser instanceof ListDialog && chooser.isShowing());
		chooser.dismiss();
	}

	/**
	 * In get-content mode the first tap opens Documents (row 0) and the second picks row 1,
	 * report.txt, which sorts after notes.txt. Picking returns the file's URI with RESULT_OK and
	 * finishes the activity.
	 */
	@Test
	public void pickReturnsChosenFile() throws Exception {
		start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		AppHost.tap(activity, 0);
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		AppHost.tap(activity, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(new File(home, "Documents/report.txt")), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Both files sit in the root, so the root opens with both already selected.
	 */
	@Test
	public void sendMultiplePreselectsFiles() throws Exception {
		write(new File(home, "b.txt"));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(new File(home, "a.txt")));
		uris.add(Uri.fromFile(new File(home, "b.txt")));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(home.getPath(), adapter().getPath());
		assertEquals(List.of("a.txt", "b.txt"), AppHost.selected(activity));
	}

	/**
	 * With the file given only as ClipData and no stream extra, it is still the one selected.
	 */
	@Test
	public void sendWithTheFileInClipDataOnlySelectsIt() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
		send.setClipData(ClipData.newRawUri("", Uri.fromFile(new File(home, "a.txt"))));
		start(send);
		assertEquals(home.getPath(), adapter().getPath());
		assertEquals(List.of("a.txt"), AppHost.selected(activity));
	}

	/**
	 * The two URIs lie in different folders: the root is opened with a.txt selected, and
	 * report.txt is left as the first task.
	 */
	@Test
	public void sendMultipleCopiesTheFilesListedElsewhereIntoTheOpenedFolder() throws Exception {
		// Gives the root StatFs figures (2^20 blocks, 2^19 free and available) for the paste
		// below.
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(new File(home, "a.txt")));
		uris.add(Uri.fromFile(new File(home, "Documents/report.txt")));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(home.getPath(), adapter().getPath());
		assertEquals(List.of("a.txt"), AppHost.selected(activity));
		// The other one waits in the task list; pasted from there, it lands in the opened folder.
		BrowseController browse = activity.getBrowseController();
		// Shows the first task on the current page and confirms it, so the paste lands in the
		// opened root; the test then waits for root/report.txt.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.await(new File(home, "report.txt"), true);
	}

	/**
	 * The query report matches only Documents/report.txt, and it is listed without Documents being
	 * opened.
	 */
	@Test
	public void searchListsMatches() throws Exception {
		// All-files access, as a user grants it; the search then walks the files themselves.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		ShadowEnvironment.addExternalDir(home.getPath());
		start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report"));
		assertEquals(List.of("report.txt"), AppHost.names(activity));
	}

	/**
	 * ring.mp3 is found by name because its row follows the folder and the text files; tapping it
	 * returns its file URI in the ringtone extra.
	 */
	@Test
	public void ringtonePickerReturnsPickedUri() throws Exception {
		write(new File(home, "ring.mp3"));
		start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
		int ring = AppHost.names(activity).indexOf("ring.mp3");
		AppHost.tap(activity, ring);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(new File(home, "ring.mp3")),
				shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
	}

	/**
	 * Starts the app with the given intent and keeps its controller and activity for the helpers
	 * and for close.
	 */
	private void start(Intent intent) throws Exception {
		app = AppHost.start(intent);
		activity = app.get();
	}

	private FileListAdapter adapter() {
		return (FileListAdapter) activity.getCurrentPage().getAdapter();
	}




	/**
	 * Ten zero bytes; the contents do not matter here.
	 */
	private static void write(File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[10]);
		}
	}
}
