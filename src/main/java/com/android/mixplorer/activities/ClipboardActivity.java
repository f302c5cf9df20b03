/*
 * Receives share intents and joins their URIs or text into one string. It copies that string to
 * the clipboard, shows a success or failure toast and finishes at once, without showing any UI.
 */
package com.android.mixplorer.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ClipboardActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		String vals = null;
		// For a multiple share, URIs come from EXTRA_STREAM or, if that is absent, from ClipData.
		// There, text items are appended directly and URI items are collected. Each non-null URI
		// then adds one line, so two URIs a and b give "a\nb\n".
		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			vals = "";
			List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// Intent.getClipData exists from API 16, so older versions rely on EXTRA_STREAM alone.
			if (uris == null && FileUtils.getSdkVersion() >= 16) {
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					uris = new ArrayList<>();
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						if (item != null) {
							Uri u = item.getUri();
							if (u == null) {
								CharSequence text = item.getText();
								if (!TextUtils.isEmpty(text)) {
									vals += text.toString() + "\n";
								}
							}
							if (u != null) {
								uris.add(u);
							}
						}
					}
				}
			}
			if (uris != null) {
				for (Uri uri : uris) {
					vals = (uri != null) ? vals + uri.toString() + "\n" : vals;
				}
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			// A single share prefers EXTRA_STREAM, then the first ClipData item. A URI wins over
			// text whenever both could apply.
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null && FileUtils.getSdkVersion() >= 16) {
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					ClipData.Item item = clipData.getItemAt(0);
					if (item != null) {
						uri = item.getUri();
						if (uri == null) {
							CharSequence text = item.getText();
							if (!TextUtils.isEmpty(text)) {
								vals = text.toString();
							}
						}
					}
				}
			}
			String val = uri != null ? uri.toString() : vals;
			vals = val;
		} else {
			// Any other action reads EXTRA_TEXT. Empty text leaves vals null.
			CharSequence val = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			vals = !TextUtils.isEmpty(val) ? val.toString() : vals;
		}
		// A null or empty result means nothing usable was shared, so the failure toast is shown
		// and the clipboard is not touched.
		if (!TextUtils.isEmpty(vals)) {
			FileUtils.copyToClipboard(vals);
			FileUtils.showToast(this, R.string.text_copied);
		} else {
			FileUtils.showToast(this, R.string.failed);
		}
		finish();
	}
}
