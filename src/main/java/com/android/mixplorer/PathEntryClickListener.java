/*
 * Handles the confirm button of a path-entry dialog. When the path check passes, it disables the
 * button and starts PathRunnable on a new thread, which looks the path up and applies the result
 * to the panel.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.dialogs.BaseDialog;

class PathEntryClickListener implements View.OnClickListener {

    final com.android.miwidgets.FileListView panel;

    final FileListAdapter command;

    final BaseDialog baseDialog;
    final BrowseController owner;

    PathEntryClickListener(BrowseController bottomBar, FileListAdapter cmdVar, com.android.miwidgets.FileListView fileListView, BaseDialog baseDialog) {
        this.owner = bottomBar;
        this.command = cmdVar;
        this.panel = fileListView;
        this.baseDialog = baseDialog;
    }

    static final boolean assertionsDisabled = !BrowseController.class.desiredAssertionStatus();

    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_path);
        // The work runs only when checkNotEmpty returns false; in the other case the button stays
        // enabled.
        if (!BaseDialog.checkNotEmpty(this.owner.activity, editText, R.string.enter_path)) {
            // Disabling the button keeps a second tap from starting another lookup while this one
            // runs.
            view.setEnabled(false);
            if (!assertionsDisabled && editText.getText() == null) {
                throw new AssertionError();
            }
            // The text is read here on the UI thread and handed to the worker as a plain string.
            new Thread(new PathRunnable(this, editText.getText().toString())).start();
        }
    }
}
