/*
 * Handles OK in the decrypt dialog. It reads the name field and continues only when checkNotEmpty
 * returns false. It then disables the button and starts DecryptRunnable on a new thread, so the
 * file lookup and task run off the click handler.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.listing.FileListAdapter;

class DecryptClick implements View.OnClickListener {
    final BaseDialog dialog;
    final FileListAdapter adapter;
    final BrowseController owner;
    final FileListView listView;

    DecryptClick(final BrowseController owner, final FileListAdapter adapter, final FileListView listView,
            final BaseDialog dialog) {
        this.owner = owner;
        this.adapter = adapter;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_name);
        if (!BaseDialog.checkNotEmpty(owner.activity, editText, R.string.enter_name)) {
            // Disabling the button first stops a second click from starting another thread while
            // the first one runs.
            view.setEnabled(false);
            new Thread(new DecryptRunnable(this, editText)).start();
        }
    }
}
