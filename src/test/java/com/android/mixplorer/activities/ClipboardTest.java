/*
 * Drives the clipboard activity with SEND and SEND_MULTIPLE intents, as another app would send
 * them, then reads back the system clipboard and the latest toast. Each share goes through send,
 * which only creates the activity and expects it to finish at once. clip then reads back what was
 * copied.
 */
package com.android.mixplorer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shares sent to the clipboard activity, as another app sends them. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

	/**
	 * Only create runs, yet the activity must already be finishing, so it does its work and closes
	 * without showing anything.
	 */
	private ClipboardActivity send(Intent intent) {
		ClipboardActivity activity = Robolectric.buildActivity(ClipboardActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		return activity;
	}

	private String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Yields null when nothing was copied, which the empty-share test relies on.
		return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	@Test
	public void sendOfAStreamOrTextCopiesIt() {
		send(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt")));
		assertEquals("file:///sdcard/a.txt", clip());
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
		// A SEND with no stream extra falls back to the text in its ClipData.
		Intent text = new Intent(Intent.ACTION_SEND);
		text.setClipData(ClipData.newPlainText("", "hello"));
		send(text);
		assertEquals("hello", clip());
	}

	@Test
	public void sendMultipleCopiesOnePerLine() {
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.parse("file:///sdcard/a.txt"), Uri.parse("file:///sdcard/b.txt")));
		send(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		// Every URI is followed by a newline, the last one included, so two files give two
		// complete lines.
		assertEquals("file:///sdcard/a.txt\nfile:///sdcard/b.txt\n", clip());
	}

	@Test
	public void sendOfNothingShowsFailed() {
		send(new Intent(Intent.ACTION_SEND));
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertNull(clip());
	}
}
