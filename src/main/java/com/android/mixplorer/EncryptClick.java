/*
 * Handles OK in the encrypt dialog. It checks the name, key and confirmation fields in that order
 * and stops at the first one for which checkNotEmpty returns true. It then compares the key with
 * the confirmation. If they differ, it moves focus to the confirmation field and shows a toast. If
 * they match, it disables the button and runs EncryptRunnable on a new thread.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.options.FileUtils;

class EncryptClick implements View.OnClickListener {
    final FileListAdapter adapter;
    final BaseDialog dialog;
    final FileListView listView;
    final BrowseController owner;
    /**
     * Evaluated once; the null-text checks below run only when BrowseController has assertions
     * enabled.
     */
    private static final boolean assertionsOff =
        !BrowseController.class.desiredAssertionStatus();

    EncryptClick(final BrowseController owner, final FileListAdapter adapter, final BaseDialog dialog, final FileListView listView) {
        this.owner = owner;
        this.adapter = adapter;
        this.dialog = dialog;
        this.listView = listView;
    }

    @Override
    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_name);
        if (!BaseDialog.checkNotEmpty(owner.activity, editText, R.string.enter_name)) {
            EditText keyEditText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_key);
            if (!BaseDialog.checkNotEmpty(owner.activity, keyEditText, R.string.enter_key)) {
                EditText confirmEditText = (EditText) BaseDialog.findSiblingView(view, R.string.confirm);
                // An empty confirmation is reported with the key_not_matched message rather than a
                // field-specific one.
                if (!BaseDialog.checkNotEmpty(owner.activity, confirmEditText, R.string.key_not_matched)) {
                    if (!assertionsOff && keyEditText.getText() == null) {
                        throw new AssertionError();
                    }
                    if (!assertionsOff && confirmEditText.getText() == null) {
                        throw new AssertionError();
                    }
                    // The comparison is exact and case-sensitive: "abc" and "abC" count as a
                    // mismatch.
                    if (!keyEditText.getText().toString().equals(confirmEditText.getText().toString())) {
                        confirmEditText.requestFocus();
                        // requestFocusFromTouch also takes focus when the device is in touch mode,
                        // where requestFocus alone may not.
                        confirmEditText.requestFocusFromTouch();
                        FileUtils.showToast(owner.activity, R.string.key_not_matched);
                    } else {
                        // Disabling the button before the thread starts blocks a second click from
                        // launching a second encryption.
                        view.setEnabled(false);
                        new Thread(new EncryptRunnable(this, editText, keyEditText)).start();
                    }
                }
            }
        }
    }
}
