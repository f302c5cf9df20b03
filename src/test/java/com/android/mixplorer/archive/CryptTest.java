package com.android.mixplorer.archive;

import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** AES-Crypt files, EncFS volumes and app backups made and opened from the browse screen. */
@RunWith(RobolectricTestRunner.class)
public class CryptTest {

	private File home;
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;

	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		write(new File(home, "plain.txt"), "secret words");
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		app.pause().stop().destroy();
	}

	@Test
	public void aFileEncryptsAndDecryptsWithItsKey() throws Exception {
		byte[] bytes = Files.readAllBytes(new File(home, "plain.txt").toPath());
		encrypt("plain.txt", "abc123");
		browse.decrypt(items(activity, "plain.txt.aes"));
		key("abc123");
		assertArrayEquals(bytes, Files.readAllBytes(await(new File(home, "plain.txt")).toPath()));
	}

	@Test
	public void aWrongKeyFailsAndLeavesNoOutput() throws Exception {
		encrypt("plain.txt", "abc123");
		browse.decrypt(items(activity, "plain.txt.aes"));
		key("wrong99");
		for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast().indexOf("Failed") < 0; i++) {
			AppHost.idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.failed) + "\n"));
		assertFalse(new File(home, "plain.txt").exists());
	}

	/** Encrypts name with key into name.aes, then deletes name. */
	private void encrypt(String name, String key) throws Exception {
		browse.encrypt(items(activity, name));
		key(key);
		await(new File(home, name + ".aes"));
		AppHost.idle();
		new File(home, name).delete();
		refresh();
	}

	private void key(String key) throws Exception {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.input_text, EditText.class).setText(key);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	private void refresh() throws Exception {
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
	}

	private static File await(File file) throws Exception {
		for (int i = 0; i < 40 && !file.exists(); i++) {
			AppHost.idle();
		}
		return file;
	}
}
