/*
 * On click, copies the stored hash string to the clipboard and confirms it with the text-copied
 * toast, using the fragment's context.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class CopyChecksumClickListener implements View.OnClickListener {

	final HashFragment fragment;
	final String hash;

	CopyChecksumClickListener(HashFragment f, String h) {
		fragment = f;
		hash = h;
	}

	@Override
	public void onClick(View v) {
		FileUtils.copyToClipboard(hash);
		Integer toastMsgId = R.string.text_copied;
		FileUtils.showToast(fragment.getContext(), toastMsgId);
	}
}
