/*
 * Handles the run button of a command dialog. When the command check passes, CommandRunnable runs
 * the command on a new thread against the adapter's path.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.dialogs.BaseDialog;

class RunCommandClickListener implements View.OnClickListener {

    final FileListAdapter command;
    final BrowseController owner;

    RunCommandClickListener(BrowseController bottomBar, FileListAdapter cmd) {
        this.owner = bottomBar;
        this.command = cmd;
    }

    public void onClick(View view) {
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_command);
        // The button is not disabled here, so each accepted tap starts another thread.
        if (!BaseDialog.checkNotEmpty(owner.activity, editText, R.string.enter_command)) {
            new Thread(new CommandRunnable(this, editText)).start();
        }
    }
}
