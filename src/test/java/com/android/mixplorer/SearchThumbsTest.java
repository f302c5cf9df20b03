package com.android.mixplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.write;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.android.miwidgets.MiCombo;
import com.android.miwidgets.MiDatePicker;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListDialog;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Search, thumbnails, tags, metadata, APKs, categories and Execute, run from the browse screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchThumbsTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		new File(home, "Docs").mkdirs();
		write(new File(home, "Docs/old.txt"), "x");
		new File(home, "Docs/old.txt").setLastModified(System.currentTimeMillis() - 3L * 365 * 86400000);
		write(new File(home, "Docs/big.txt"), "x".repeat(3000));
		write(new File(home, "small.log"), "x");
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	@Test
	public void searchByNameAndMode() throws Exception {
		Dialog dialog = searchDialog("TXT");
		((MiCombo) dialog.findViewById(R.id.search_align)).setSelection(2);
		assertEquals(List.of("big.txt", "old.txt"), runSearch(dialog));
		AppHost.tap(activity, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog);
	}

	@Test
	public void searchByDate() throws Exception {
		Dialog dialog = searchDialog("t");
		dialog.findViewById(R.id.input_before).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		find(picker.getWindow().getDecorView(), R.id.datePicker, MiDatePicker.class)
				.setDate(System.currentTimeMillis() - 365L * 86400000, null);
		picker.findViewById(R.id.ok).performClick();
		assertEquals(List.of("old.txt"), runSearch(dialog));
	}

	@Test
	public void searchBySizeWithEmptiedField() throws Exception {
		Dialog dialog = searchDialog("t");
		((EditText) dialog.findViewById(R.id.input_bigger)).setText("2");
		((EditText) dialog.findViewById(R.id.input_smaller)).setText("");
		assertEquals(List.of("big.txt"), runSearch(dialog));
	}

	private Dialog searchDialog(String name) throws Exception {
		browse.search(browse.getCurrentList());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText(name);
		return dialog;
	}

	private List<String> runSearch(Dialog dialog) throws Exception {
		dialog.findViewById(R.id.ok).performClick();
		AppHost.idle();
		AppHost.idle();
		return AppHost.names(activity);
	}
}
