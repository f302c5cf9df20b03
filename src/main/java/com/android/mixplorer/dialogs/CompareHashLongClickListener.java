/*
 * Checks on a long press whether the clipboard text matches the stored hash, and reports match or
 * mismatch in a toast.
 */
package com.android.mixplorer.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class CompareHashLongClickListener implements View.OnLongClickListener {

	final HashFragment fragment;
	final String expectedHash;

	CompareHashLongClickListener(HashFragment f, String h) {
		fragment = f;
		expectedHash = h;
	}

	@Override
	public boolean onLongClick(View v) {
		CharSequence check = FileUtils.getClipboardText();
		if (!TextUtils.isEmpty(check)) {
			// Spaces, tabs and line breaks are stripped, so a hash pasted across lines still
			// matches, but letter case is kept, so "AB12" never equals "ab12".
			check = (check.toString()).replace(" ", "").replace("\t", "").replace("\n", "").replace("\r", "");
		}

		Integer toastMsgId = R.string.hash_not_match;
		if (expectedHash.equals(check)) {
			toastMsgId = R.string.hash_match;
		}
		FileUtils.showToast(fragment.getContext(), toastMsgId);
		// Returning true consumes the long press.
		return true;
	}
}
