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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The text editor's jobs, on a VIEW of a text file as the browse screen's "open as text" sends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class TextEditorTest {
	private final File home = Environment.getExternalStorageDirectory();
	private TextEditorActivity activity;
	private MiEditor editor;

	private void open(String name, String text) throws Exception {
		File file = new File(home, name);
		AppHost.write(file, text);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain").putExtra("realPath", file.getPath());
		activity = Robolectric.buildActivity(TextEditorActivity.class, view).setup().get();
		editor = activity.editor;
		draw();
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
		for (int i = 0; i < 3; i++) {
			AppHost.idle();
			View decor = activity.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Picks entry id of the overflow menu. */
	private void menu(int id) throws Exception {
		activity.findViewById(R.id.overflow).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((ListItem) menu.getItemAtPosition(i)).getSortKey() == id) {
				menu.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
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
	public void pagesToTheEndOfABigFileAndBack() throws Exception {
		openBig();
		assertFalse(editor.fullyLoaded);
		for (int i = 0; i < 20 && !editor.endReached; i++) {
			scrollTo(editor.getBottom() - editor.scrollContainer.getHeight());
		}
		assertTrue(editor.getText().toString().endsWith("line 0000024999\n"));
		for (int i = 0; i < 20 && editor.readPosition > editor.loadedLength; i++) {
			scrollTo(0);
		}
		assertTrue(editor.getText().toString().startsWith("line 0000000000\n"));
	}
}
