package com.android.mixplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.android.miwidgets.FileListView;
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

/** The intents the launcher reads, sent as another app would. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;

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

	@Test
	public void viewFolderBrowsesIt() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "Documents"))));
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		assertEquals(List.of("notes.txt", "report.txt"), names());
	}

	@Test
	public void viewFileBrowsesItsFolderAndOpensIt() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "Documents/report.txt"))));
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		// The opener's choice of apps, shown under the lock prompt.
		Dialog chooser = ShadowDialog.getShownDialogs().get(0);
		assertTrue(chooser instanceof ListDialog && chooser.isShowing());
		chooser.dismiss();
	}

	@Test
	public void pickReturnsChosenFile() throws Exception {
		start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		tapItem(0);
		assertEquals(new File(home, "Documents").getPath(), adapter().getPath());
		tapItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(new File(home, "Documents/report.txt")), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendMultiplePreselectsFiles() throws Exception {
		write(new File(home, "b.txt"));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(new File(home, "a.txt")));
		uris.add(Uri.fromFile(new File(home, "b.txt")));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(home.getPath(), adapter().getPath());
		assertEquals(List.of("a.txt", "b.txt"), selected());
	}

	@Test
	public void searchListsMatches() throws Exception {
		// All-files access, as a user grants it; the search then walks the files themselves.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		ShadowEnvironment.addExternalDir(home.getPath());
		start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report"));
		assertEquals(List.of("report.txt"), names());
	}

	@Test
	public void ringtonePickerReturnsPickedUri() throws Exception {
		write(new File(home, "ring.mp3"));
		start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
		int ring = names().indexOf("ring.mp3");
		tapItem(ring);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(new File(home, "ring.mp3")),
				shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
	}

	private void start(Intent intent) throws Exception {
		app = AppHost.start(intent);
		activity = app.get();
	}

	private FileListAdapter adapter() {
		return (FileListAdapter) activity.getCurrentPage().getAdapter();
	}

	private List<String> selected() {
		List<String> names = new ArrayList<String>();
		for (String name : names()) {
			for (Object item : adapter().getSelectedItems()) {
				if (((FileItem) item).getFileName().equals(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			names.add(adapter().getItemAt(i).getFileName());
		}
		return names;
	}

	/** A tap in the middle of the row (a tap on the icon selects instead). */
	private void tapItem(int position) throws Exception {
		FileListView list = activity.getCurrentPage();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.lastTouchX = row.getLeft() + row.getWidth() / 2;
		list.performItemClick(row, position, position);
		AppHost.idle();
	}

	private static void write(File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[10]);
		}
	}
}
