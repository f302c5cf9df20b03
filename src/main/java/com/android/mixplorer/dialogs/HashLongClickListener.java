/*
 * On long press, reports by toast whether the shown hash matches the clipboard text.
 */
package com.android.mixplorer.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class HashLongClickListener implements View.OnLongClickListener {
    final HashFragment dialog;
    final String hash;

    HashLongClickListener(HashFragment dialog, String hash) {
        this.dialog = dialog;
        this.hash = hash;
    }

    // Compares the hash with the clipboard text, ignoring whitespace
    @Override
    public boolean onLongClick(View v) {
        CharSequence clip = FileUtils.getClipboardText();
        // Only spaces, tabs, newlines and carriage returns are stripped, and letter case is not
        // folded, so hashes that differ only in case do not match.
        if (!TextUtils.isEmpty(clip)) {
            clip = clip.toString().replace(" ", "").replace("\t", "").replace("\n", "").replace("\r", "");
        }
        // A null clipboard never equals the hash, so it yields the no-match toast.
        FileUtils.showToast(dialog.getContext(),
                hash.equals(clip) ? R.string.hash_match : R.string.hash_not_match);
        return true;
    }
}
