/*
 * Runs the browse screen's file commands on local files and checks the disk afterwards: copy and
 * move through the task list, name conflicts, pause and stop from both the progress dialog and the
 * notification, delete, shred, trash, four rename modes, new folders and templates, the properties
 * dialog and opening with a chosen app. Work runs on background threads, so after each command the
 * tests idle the main looper in bounded loops until the expected file, dialog or text appears. The
 * helpers drive the latest dialog by view id: a command leaves a dialog, check and type fill it
 * in, and ok confirms it.
 */
package com.android.mixplorer.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.await;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.services.OperationService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The file commands of the browse screen, run on local files the way its menus and dialogs run them. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

	/**
	 * External storage, where start() writes a.txt and makes Docs.
	 */
	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		write(new File(home, "a.txt"), "hello");
		new File(home, "Docs").mkdirs();
		// The storage has room, as on a device (Robolectric's StatFs reports none by default).
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	/**
	 * Closes what the test left open (one properties dialog shows at a time), then the app, so the
	 * next test starts it anew.
	 */
	@After
	public void close() {
		AppHost.close(app);
	}

	// ---------------------------------------------------------------- copy and move

	@Test
	public void copyPastesIntoCurrentFolder() throws Exception {
		// copy only holds the task as waiting; paste opens Docs and runs it there.
		browse.copy(items(activity, "a.txt"), false);
		paste("Docs");
		File copy = new File(home, "Docs/a.txt");
		await(copy, true);
		assertEquals("hello", read(copy));
		// A copy leaves the source in place.
		assertTrue(new File(home, "a.txt").exists());
	}

	@Test
	public void moveLeavesTheSourceFolder() throws Exception {
		browse.move(items(activity, "a.txt"), false);
		paste("Docs");
		File moved = new File(home, "Docs/a.txt");
		await(moved, true);
		assertEquals("hello", read(moved));
		// The source goes only after the copy lands, so it is awaited on its own.
		await(new File(home, "a.txt"), false);
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void conflictKeepsBoth() throws Exception {
		// A different file already in Docs under the same name forces the conflict dialog.
		write(new File(home, "Docs/a.txt"), "older");
		browse.copy(items(activity, "a.txt"), false);
		paste("Docs");
		// The dialog comes from the copy thread, so the looper is idled up to 40 times until its
		// keep-both button exists.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog().findViewById(R.id.keep_both) == null; i++) {
			AppHost.idle();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.keep_both).performClick();
		File docs = new File(home, "Docs");
		for (int i = 0; i < 40 && docs.list().length < 2; i++) {
			AppHost.idle();
		}
		assertEquals(2, docs.list().length);
		// The existing file keeps its content; the new copy gets another name, not fixed here.
		assertEquals("older", read(new File(docs, "a.txt")));
		for (File f : docs.listFiles()) {
			// Any entry other than a.txt must be the copy holding hello.
			assertTrue(f.getName().equals("a.txt") || read(f).equals("hello"));
		}
	}

	@Test
	public void unansweredConflictKeepsBothAfterThirtySeconds() throws Exception {
		write(new File(home, "Docs/a.txt"), "older");
		browse.copy(items(activity, "a.txt"), false);
		paste("Docs");
		File docs = new File(home, "Docs");
		long start = System.currentTimeMillis();
		// Nobody answers the dialog; the loop runs in real time, up to 40 seconds, until the
		// second file shows.
		while (docs.list().length < 2 && System.currentTimeMillis() - start < 40000) {
			AppHost.idle();
		}
		assertEquals(2, docs.list().length);
		// At least 28 seconds must pass, showing keep-both came from the dialog's wait running
		// out, with slack for timing, and not at once.
		assertTrue(System.currentTimeMillis() - start >= 28000);
	}

	@Test
	public void pauseHoldsACopyUntilResumed() throws Exception {
		File target = startLongCopy();
		browse.getProgressDialog().findViewById(R.id.operation_pause).performClick();
		// The file in flight when the pause came is let finish (on a busy machine that takes a while).
		int paused = -1;
		// Samples the count every half second, up to ten times, until two samples match, so the
		// file in flight has finished.
		for (int i = 0; i < 10 && paused != count(target); i++) {
			paused = count(target);
			Thread.sleep(500);
		}
		// A further second with no change shows the copy is really held.
		Thread.sleep(1000);
		assertEquals(paused, count(target));
		// Fewer than FILES proves the pause came before the copy ended.
		assertTrue(paused < FILES);
		// The same button resumes; the copy must then reach all FILES files.
		browse.getProgressDialog().findViewById(R.id.operation_pause).performClick();
		for (int i = 0; i < 120 && count(target) < FILES; i++) {
			AppHost.idle();
		}
		assertEquals(FILES, count(target));
	}

	/**
	 * In the background the copy shows its progress notification; its buttons reach the service
	 * (delivered here as the system delivers them), which pauses, resumes and stops the copy, and a
	 * final notification tells how it ended.
	 */
	@Test
	public void backgroundNotificationPausesResumesAndStops() throws Exception {
		File target = startLongCopy();
		// Paused from the dialog first, so the first notification tap below resumes.
		browse.getProgressDialog().findViewById(R.id.operation_pause).performClick();
		// Pausing the activity puts the app in the background, where the service shows its
		// progress notification.
		app.pause();
		OperationService service = activity.getTaskManager().service;
		OperationTask task = service.threads.get(0);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// The progress notification is posted with the session id as both tag and id.
		Notification progress = notifications.getNotification("" + task.sessionId, task.sessionId);
		// Inflates the notification's remote views so its buttons can be clicked like ordinary
		// views.
		View buttons = progress.contentView.apply(activity, new FrameLayout(activity));

		int paused = count(target);
		// Resumes the copy; the count must grow within about three seconds.
		tapNotificationButton(service, buttons, R.id.notification_pause);
		for (int i = 0; i < 300 && count(target) == paused; i++) {
			Thread.sleep(10);
		}
		assertTrue(count(target) > paused);
		// Pauses again; half a second lets the file in flight finish before the count is taken,
		// which must then hold still for a second.
		tapNotificationButton(service, buttons, R.id.notification_pause);
		Thread.sleep(500);
		paused = count(target);
		Thread.sleep(1000);
		assertEquals(paused, count(target));

		// Stops the task; the final notification is posted under the session id plus 100.
		tapNotificationButton(service, buttons, R.id.notification_stop);
		for (int i = 0; i < 40 && notifications.getNotification("" + (task.sessionId + 100), task.sessionId + 100) == null; i++) {
			AppHost.idle();
		}
		assertTrue(task.isStopped());
		// Stopped while paused, so the copy stays short of FILES.
		assertTrue(count(target) < FILES);
		assertTrue(notifications.getNotification("" + (task.sessionId + 100), task.sessionId + 100) != null);
		// Brings the activity back before close() ends the app.
		app.resume();
	}

	private void tapNotificationButton(OperationService service, View buttons, int id) {
		// Cleared so the next started service is the one this click sent.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		buttons.findViewById(id).performClick();
		// Robolectric records the click's service intent without running it, so it is handed to
		// onStartCommand here.
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
	}

	/** Copies FILES small files into Docs; returns the target folder once the copy shows its progress. */
	/** Enough files that the copy still runs when its progress shows (its first report comes after 300 ms). */
	private static final int FILES = 6000;

	private File startLongCopy() throws Exception {
		File many = new File(home, "many");
		many.mkdirs();
		for (int i = 0; i < FILES; i++) {
			write(new File(many, "f" + i), "x");
		}
		// Lets the app take in the new files, then refreshes so the listing holds the folder many.
		AppHost.idle();
		browse.refresh();
		AppHost.idle();
		browse.copy(items(activity, "many"), false);
		// Opens the paste dialog in Docs for the waiting copy without confirming it.
		showPaste("Docs");
		// Confirmed without idling (paste's ok() waits half a second, in which a fast machine copies them all).
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Only the main looper is idled, with 5 ms sleeps, up to 200 times, until the progress
		// dialog shows; the copy keeps running on its own thread meanwhile.
		for (int i = 0; i < 200 && (browse.getProgressDialog() == null || !browse.getProgressDialog().isShowing()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		// The copy's target; count() gives 0 until it exists.
		return new File(home, "Docs/many");
	}

	// ---------------------------------------------------------------- delete

	@Test
	public void deleteRemovesTheFile() throws Exception {
		browse.delete(items(activity, "a.txt"));
		ok();
		await(new File(home, "a.txt"), false);
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void shredRemovesTheFile() throws Exception {
		browse.delete(items(activity, "a.txt"));
		// The shredder choice of the delete dialog must also leave the file gone.
		check(R.string.shredder);
		ok();
		await(new File(home, "a.txt"), false);
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void trashMovesTheFileIntoTheTrashFolder() throws Exception {
		browse.delete(items(activity, "a.txt"));
		check(R.string.trash);
		ok();
		await(new File(home, "a.txt"), false);
		assertFalse(new File(home, "a.txt").exists());
		// The trash folder sits under the storage root, named by the trash string.
		File trash = new File(home, StringResources.getPlainString(R.string.trash));
		assertTrue(trash.isDirectory());
		File[] kept = trash.listFiles();
		assertEquals(1, kept.length);
		// The kept entry is named a.txt@ ... .trash and keeps the original content.
		assertTrue(kept[0].getName().startsWith("a.txt@") && kept[0].getName().endsWith(".trash"));
		assertEquals("hello", read(kept[0]));
	}

	// ---------------------------------------------------------------- rename

	@Test
	public void renameByNameKeepsTheExtension() throws Exception {
		browse.rename(items(activity, "a.txt"));
		// In name mode only the part before the extension is replaced, so typing b turns a.txt
		// into b.txt.
		type(R.string.enter_name, "b");
		ok();
		await(new File(home, "b.txt"), true);
		assertEquals("hello", read(new File(home, "b.txt")));
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void renameByExtensionKeepsTheName() throws Exception {
		browse.rename(items(activity, "a.txt"));
		check(R.string.extension);
		// In extension mode only the extension is replaced: md turns a.txt into a.md.
		type(R.string.enter_name, "md");
		ok();
		await(new File(home, "a.md"), true);
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void renameByFullNameTakesTheNameAsTyped() throws Exception {
		browse.rename(items(activity, "a.txt"));
		check(R.string.full_name);
		// In full-name mode the text replaces the whole name, extension included.
		type(R.string.enter_name, "c.md");
		ok();
		await(new File(home, "c.md"), true);
		assertEquals("hello", read(new File(home, "c.md")));
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void renameByRegexRenamesABatch() throws Exception {
		write(new File(home, "a2.txt"), "two");
		// Refreshed so a2.txt is in the listing before both are selected.
		browse.refresh();
		AppHost.idle();
		browse.rename(items(activity, "a.txt", "a2.txt"));
		check(R.string.regex);
		// The regex field takes the pattern and the name field the replacement: ^a with note turns
		// a.txt into note.txt and a2.txt into note2.txt.
		type(R.string.regex, "^a");
		type(R.string.enter_name, "note");
		ok();
		await(new File(home, "note2.txt"), true);
		await(new File(home, "note.txt"), true);
		assertEquals("hello", read(new File(home, "note.txt")));
		assertEquals("two", read(new File(home, "note2.txt")));
		assertFalse(new File(home, "a.txt").exists());
	}

	// ---------------------------------------------------------------- new items

	@Test
	public void newFolderIsMade() throws Exception {
		add(R.string.dir_sign);
		type(R.id.input_text, "Fresh");
		ok();
		// Checked right after ok()'s single idle, with no wait.
		assertTrue(new File(home, "Fresh").isDirectory());
	}

	@Test
	public void newFileFromTheDocxTemplate() throws Exception {
		add(R.string.file_text);
		type(R.string.enter_name, "report");
		// The docx template adds its extension to the typed name, giving report.docx.
		check(R.string.file_doc);
		ok();
		File doc = new File(home, "report.docx");
		await(doc, true);
		byte[] head = Files.readAllBytes(doc.toPath());
		// A docx is a zip: it starts with "PK".
		assertEquals('P', head[0]);
		assertEquals('K', head[1]);
	}

	// ---------------------------------------------------------------- properties and open

	@Test
	public void propertiesShowTheMd5OfTheFileAndCompareItWithTheClipboard() throws Exception {
		browse.showProperties(items(activity, "a.txt"));
		TextView md5 = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_md5);
		// The hash is computed in the background; the field is ready when it holds the 32 hex
		// digits of an MD5.
		for (int i = 0; i < 40 && md5.getText().toString().length() != 32; i++) {
			AppHost.idle();
		}
		// The MD5 of the five bytes hello.
		assertEquals("5d41402abc4b2a76b9719d911017c592", md5.getText().toString());

		// A long press compares it with the clipboard, spaces and line breaks left out.
		FileUtils.copyToClipboard("5d41402abc4b2a76\n b9719d911017c592");
		md5.performLongClick();
		AppHost.idle();
		assertEquals(activity.getString(R.string.hash_match), ShadowToast.getTextOfLatestToast());
		// Changing the last digit must give a mismatch.
		FileUtils.copyToClipboard("5d41402abc4b2a76b9719d911017c593");
		md5.performLongClick();
		AppHost.idle();
		assertEquals(activity.getString(R.string.hash_not_match), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void propertiesOfAFolderCountItsContents() throws Exception {
		write(new File(home, "Docs/b.txt"), "12345");
		browse.showProperties(items(activity, "Docs"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The expected text comes from the app's own formatter, so its wording is not repeated
		// here.
		String contains = FileUtils.formatCount(new Point(1, 0));
		for (int i = 0; i < 40 && !contains.equals(text(dialog, R.id.info_contains)); i++) {
			AppHost.idle();
		}
		assertEquals(contains, text(dialog, R.id.info_contains));
		// Docs holds only b.txt of five bytes, so the size text starts with 5.
		assertTrue(text(dialog, R.id.info_size).startsWith("5"));
	}

	@Test
	public void openSendsTheViewIntentToTheChosenAppAndRemembersIt() throws Exception {
		// A text viewer is installed besides the app's own editor, so the chooser lists both.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(viewer, filter);
		// With two apps able to view text, opening a.txt shows a chooser.
		FileOpener.openFile(activity, items(activity, "a.txt").iterator().next(), false, false);
		AppHost.idle();
		Dialog chooser = ShadowDialog.getLatestDialog();
		((CheckBox) chooser.findViewById(R.string.remember)).setChecked(true);
		ListView apps = find(chooser.getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < apps.getCount(); i++) {
			ResolveInfo app = (ResolveInfo) ((ListItem) apps.getItemAtPosition(i)).getExtra(0);
			if (app.activityInfo.packageName.equals(viewer.getPackageName())) {
				// The click passes the row's view, found by its position among the visible
				// children.
				apps.performItemClick(apps.getChildAt(i - apps.getFirstVisiblePosition()), i, i);
			}
		}
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(viewer, view.getComponent());
		assertEquals(new File(home, "a.txt").getPath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());

		// Remembered: the next open goes to the viewer without asking.
		chooser.dismiss();
		FileOpener.openFile(activity, items(activity, "a.txt").iterator().next(), false, false);
		AppHost.idle();
		// Either no new dialog was made or it is not showing.
		assertFalse(chooser != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(viewer, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	// ---------------------------------------------------------------- helpers



	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int count(File folder) {
		String[] names = folder.list();
		// list() gives null while the folder does not exist yet, counted here as 0.
		return names == null ? 0 : names.length;
	}


	/** Opens folder name and pastes the waiting task there from the task list. */
	private void paste(String name) throws Exception {
		showPaste(name);
		ok();
	}

	/** Opens folder name and asks the task list to paste the waiting task there. */
	private void showPaste(String name) throws Exception {
		browse.openItem(browse.getCurrentList(), items(activity, name).iterator().next());
		AppHost.idle();
		// The task waiting from copy or move is the first in the list; its session id selects it.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
	}

	/** Picks entry id of the add menu (anchored on the page, as its button would be). */
	private void add(int id) throws Exception {
		AppHost.add(browse, id);
	}

	/** Checks the radio button id of the open dialog (an input may share the id). */
	private static void check(int id) {
		// Matches by type as well as id, so an input sharing the id is skipped.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id, RadioButton.class).performClick();
	}

	private static void type(int id, String text) {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id, EditText.class).setText(text);
	}


	private static void ok() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicks ok on the latest dialog and idles once; longer waits are left to the caller.
		dialog.findViewById(R.id.ok).performClick();
		AppHost.idle();
	}
}
