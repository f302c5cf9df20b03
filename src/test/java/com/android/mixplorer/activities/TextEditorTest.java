/*
 * Drives the text editor activity under Robolectric, with native graphics on a fixed phone-sized
 * screen. Each test writes a file to external storage, opens it through a VIEW intent, and works
 * the screen by clicks, menu picks, dialogs and scrolls. The helpers share the controller,
 * activity and editor fields that open sets. draw lays out and paints the window after letting
 * posted work run, and the editor's text and paging state are read only after that. Background
 * saves, replaces and scripts are waited for with fixed sleeps followed by draw or idle.
 */
package com.android.mixplorer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.miwidgets.MiEditor;
import com.android.mixplorer.AppHost;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The text editor's jobs, on a VIEW of a text file as the browse screen's "open as text" sends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class TextEditorTest {
	private final File home = Environment.getExternalStorageDirectory();
	private ActivityController<TextEditorActivity> controller;
	private TextEditorActivity activity;
	private MiEditor editor;

	/** Closes the last dialog, as the user would: an open message dialog keeps later ones from showing. */
	@After
	public void closeDialog() {
		// The null check is needed because many tests open no dialog.
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	private void open(String name, String text) throws Exception {
		// setup takes the activity through create, start, resume and visible with the intent, so
		// the file loads as it does on a launch.
		controller = Robolectric.buildActivity(TextEditorActivity.class, view(name, text)).setup();
		activity = controller.get();
		editor = activity.editor;
		// The draw rounds must run before the editor's text, line starts and gutter are read.
		draw();
	}

	/** Writes the file and makes the VIEW that opens it. */
	private Intent view(String name, String text) throws Exception {
		File file = new File(home, name);
		AppHost.write(file, text);
		// realPath carries the plain file path alongside the file URI.
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain").putExtra("realPath", file.getPath());
	}

	/** 25000 numbered lines, 400000 characters: more than one window (three buffers of 64 K). */
	private void openBig() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 25000; i++) {
			text.append(String.format("line %010d\n", i));
		}
		open("big.txt", text.toString());
	}

	/** Lays out and draws the window as the launcher does, letting the posted work run between. */
	private void draw() throws Exception {
		// Three rounds let work posted during one draw run and then be laid out and drawn in the
		// next.
		for (int i = 0; i < 3; i++) {
			AppHost.idle();
			View decor = activity.getWindow().getDecorView();
			// Measured exactly at the window's current size, so the layout matches the screen set
			// by the qualifiers.
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
			// Drawing onto a throwaway bitmap runs the views' onDraw, which these tests depend on.
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Picks entry id of the overflow menu. */
	private void menu(int id) throws Exception {
		activity.findViewById(R.id.overflow).performClick();
		// The overflow menu appears as a popup window whose content is the list of entries.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Rows are matched by sort key, and every matching row is clicked because the loop
			// does not stop at the first match.
			if (((ListItem) menu.getItemAtPosition(i)).getSortKey() == id) {
				menu.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
	}

	/** Opens the find or replace dialog (menu entry id) and types text as the text to find. */
	private Dialog search(int id, String text) throws Exception {
		menu(id);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.string.enter_text)).setText(text);
		return dialog;
	}

	private void scrollTo(int y) throws Exception {
		editor.scrollContainer.scrollTo(0, y);
		draw();
	}

	private static String status(TextEditorActivity activity) {
		return ((TextView) activity.findViewById(R.id.details)).getText().toString();
	}

	@Test
	public void openShowsTheTextWithLineNumbers() throws Exception {
		open("a.txt", "one\ntwo\nthree");
		assertEquals("one\ntwo\nthree", editor.getText().toString());
		// The gutter drew a number at the start of each line.
		assertEquals(Arrays.asList(0, 3, 7), editor.lineStarts);
		editor.setSelection(6);
		AppHost.idle();
		assertTrue(status(activity), status(activity).startsWith("  Ln: 2  Col: 3  Ch: 7"));
	}

	@Test
	public void showsAFileSentToTheOpenEditor() throws Exception {
		open("a.txt", "first");
		// newIntent hands the second file to the same activity rather than a new one; editor is
		// read again after it.
		controller.newIntent(view("b.txt", "second"));
		editor = activity.editor;
		draw();
		assertEquals("second", editor.getText().toString());
	}

	@Test
	public void pagesToTheEndOfABigFileAndBack() throws Exception {
		openBig();
		// The 400000-character file is not read whole when it opens.
		assertFalse(editor.fullyLoaded);
		// Up to 20 jumps to the editor's bottom, each followed by draw, until the end of the file
		// has been read in.
		for (int i = 0; i < 20 && !editor.endReached; i++) {
			scrollTo(editor.getBottom() - editor.scrollContainer.getHeight());
		}
		assertTrue(editor.getText().toString().endsWith("line 0000024999\n"));
		// Then back to the top until readPosition no longer exceeds loadedLength.
		for (int i = 0; i < 20 && editor.readPosition > editor.loadedLength; i++) {
			scrollTo(0);
		}
		assertTrue(editor.getText().toString().startsWith("line 0000000000\n"));
	}

	@Test
	public void pagesOnAtTheRightEdgeWithoutWrap() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			// 200 lines of 1999 x's and a newline: 2000 characters each, 400000 in all, each line
			// far wider than the screen.
			text.append("x".repeat(1999)).append('\n');
		}
		open("wide.txt", text.toString());
		// With wrap off, lines scroll sideways in the HorizontalScrollView that holds the editor
		// instead of breaking.
		menu(R.id.toggle_wrap);
		draw();
		assertFalse(editor.wrap);
		HorizontalScrollView host = (HorizontalScrollView) editor.getParent();
		host.scrollTo(1, 0);
		// Jumps to the right edge: the editor's right minus the visible width.
		host.scrollTo(editor.getRight() - host.getWidth(), 0);
		draw();
		assertEquals(262144, editor.readPosition);
	}

	@Test
	public void savesAnEditedBigFile() throws Exception {
		openBig();
		// Seven characters are inserted at the start, so the disk should hold 400000 + 7 = 400007
		// with the file's end intact.
		editor.getText().insert(0, "edited ");
		draw();
		assertTrue(activity.saveButton.isEnabled());
		activity.saveButton.performClick();
		// The save runs in the background; the sleep and draw let it finish and its result reach
		// the screen.
		Thread.sleep(1000);
		draw();
		String saved = AppHost.read(new File(home, "big.txt"));
		assertEquals(400007, saved.length());
		assertTrue(saved.startsWith("edited line 0000000000\nline 0000000001\n"));
		assertTrue(saved.endsWith("line 0000024999\n"));
		assertFalse(activity.saveButton.isEnabled());
		// After the save, the cursor sits after the inserted word, at offset 7.
		assertEquals(7, editor.getSelectionStart());
	}

	/** Replaces find with with in a file of text, replace all and the given boxes checked; the text after. */
	private String replaceAll(String text, String find, String with, int... boxes) throws Exception {
		open("r.txt", text);
		Dialog dialog = search(R.id.replace, find);
		((EditText) dialog.findViewById(R.string.replace)).setText(with);
		// Extra boxes such as regex or whole words are checked by their view ids before replace
		// all.
		for (int box : boxes) {
			((CheckBox) dialog.findViewById(box)).setChecked(true);
		}
		((CheckBox) dialog.findViewById(R.string.replace_all)).setChecked(true);
		dialog.findViewById(R.id.ok).performClick();
		Thread.sleep(200);
		draw();
		return editor.getText().toString();
	}

	@Test
	public void replacesAll() throws Exception {
		// Every a becomes xy, inside words too: "ab" gives "xyb".
		assertEquals("xy b xy\nxyb", replaceAll("a b a\nab", "a", "xy"));
	}

	@Test
	public void replacesAllRegexMatchesOfTheirOwnLengths() throws Exception {
		// Each run of a's is one match and is replaced by one x: aaa, a and aa each become x.
		assertEquals("x b x\nx", replaceAll("aaa b a\naa", "a+", "x", R.string.regex));
	}

	@Test
	public void replacesWholeWordsLiterally() throws Exception {
		// With whole words on, the dot is taken literally: "axb" does not match "a.b" and stays,
		// while "a.b" becomes c.
		assertEquals("axb c", replaceAll("axb a.b", "a.b", "c", R.string.words));
	}

	@Test
	public void goesToALineOfABigFile() throws Exception {
		openBig();
		// A jump asked while a load runs is dropped (navigate returns when busy): the user waits.
		for (int i = 0; i < 20 && activity.busy; i++) {
			draw();
		}
		menu(R.id.go_to);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.string.lines)).setChecked(true);
		((SeekBar) dialog.findViewById(R.string.enter_key)).setProgress(60);
		// The seek bar counts in percent of the lines: 60% of 25000 is 15000, shown in the view
		// with id 1234.
		assertEquals("15000", ((TextView) dialog.findViewById(1234)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		draw();
		// The page around the line loads in the background: a loaded machine takes more draws.
		for (int i = 0; i < 10 && !editor.getText().toString().startsWith("line 0000014999", editor.getSelectionStart()); i++) {
			draw();
		}
		int start = editor.getSelectionStart();
		assertEquals("line 0000014999", editor.getText().toString().substring(start, start + 15));
		assertTrue(status(activity), status(activity).startsWith("  Ln: 15000  Col: 1"));
	}

	@Test
	public void reloadsInTheChosenCharset() throws Exception {
		open("e.txt", "caf\u00e9\n");
		assertEquals("caf\u00e9\n", editor.getText().toString());
		menu(R.id.charset);
		ListView list = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if ("ISO-8859-1".contentEquals(((ListItem) list.getItemAtPosition(i)).getTitle())) {
				list.performItemClick(null, i, i);
			}
		}
		draw();
		// The two UTF-8 bytes of é, C3 and A9, read as ISO-8859-1 become two characters, Ã and ©.
		assertEquals("caf\u00c3\u00a9\n", editor.getText().toString());
		// The status line ends with the charset now in use.
		assertTrue(status(activity).endsWith("ISO-8859-1"));
	}

	@Test
	public void runsAScriptAndShowsItsOutput() throws Exception {
		open("hi.sh", "echo hello");
		menu(R.id.execute);
		// The script runs in the background and gets 1.5 s before the result dialog is read.
		Thread.sleep(1500);
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The output view has id 0, and its text starts with the STDOUT section.
		assertTrue(((TextView) dialog.findViewById(0)).getText().toString().startsWith("STDOUT:\nhello"));
	}

	@Test
	public void savesASmallFileAndDisablesSave() throws Exception {
		open("s.txt", "alpha\n");
		editor.getText().insert(0, "X");
		draw();
		activity.saveButton.performClick();
		Thread.sleep(500);
		draw();
		assertEquals("Xalpha\n", AppHost.read(new File(home, "s.txt")));
		// Once the file matches the text, save is turned off.
		assertFalse(activity.saveButton.isEnabled());
		// Undoing past the save and typing makes the text differ from the file again: Back asks.
		activity.findViewById(R.id.undo).performClick();
		// Undo removed the X, so the text becomes "Yalpha\n" and differs from the saved
		// "Xalpha\n".
		editor.getText().insert(0, "Y");
		draw();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		// Back does not close the screen while the text differs from the file; the dialog's OK
		// saves and then finishes.
		assertFalse(activity.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Thread.sleep(500);
		AppHost.idle();
		assertEquals("Yalpha\n", AppHost.read(new File(home, "s.txt")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savesOnExit() throws Exception {
		open("s.txt", "alpha\n");
		editor.getText().append("Z");
		draw();
		// toggle leads to a dialog whose OK saves the appended Z and closes the screen.
		activity.findViewById(R.id.toggle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Thread.sleep(500);
		AppHost.idle();
		assertEquals("alpha\nZ", AppHost.read(new File(home, "s.txt")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void undoesAndRedoes() throws Exception {
		open("s.txt", "alpha\n");
		editor.getText().insert(0, "X");
		draw();
		activity.findViewById(R.id.undo).performClick();
		assertEquals("alpha\n", editor.getText().toString());
		activity.findViewById(R.id.redo).performClick();
		assertEquals("Xalpha\n", editor.getText().toString());
	}

	@Test
	public void findsAndFindsNext() throws Exception {
		open("s.txt", "alpha beta\nALPHA\n");
		search(R.id.find, "alpha").findViewById(R.id.ok).performClick();
		Thread.sleep(200);
		draw();
		// alpha and ALPHA both count, so the search ignores case; the title reports 2/2. Clicking
		// redo then selects the first match, 0 to 5.
		assertEquals("(2/2) alpha", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		activity.findViewById(R.id.redo).performClick();
		assertEquals(0, editor.getSelectionStart());
		assertEquals(5, editor.getSelectionEnd());
	}

	@Test
	public void lineNumbersStayOffWhenReopened() throws Exception {
		open("s.txt", "alpha\n");
		// The width with numbers shown, kept for comparison after they are turned off.
		int shown = editor.gutterWidth;
		menu(R.id.toggle_line_numbers);
		assertTrue(editor.gutterWidth < shown);
		// Opening again builds a new activity, and the off setting carries over to it.
		open("s.txt", "alpha\n");
		assertFalse(editor.showsLineNumbers());
		assertTrue(editor.gutterWidth < shown);
	}
}
