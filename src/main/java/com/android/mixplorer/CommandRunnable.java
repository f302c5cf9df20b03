/*
 * Runs on the worker thread started by RunCommandClickListener. It passes the adapter's path and
 * the typed command to the file system found for that path, then shows the returned text in a
 * toast. An empty result shows the done message instead. Any exception is logged and reported with
 * a failed toast.
 */
package com.android.mixplorer;

import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.FileUtils;

class CommandRunnable implements Runnable {

    final EditText editText;

    final RunCommandClickListener parent;

    CommandRunnable(RunCommandClickListener listener, EditText editText) {
        this.parent = listener;
        this.editText = editText;
    }

    /**
     * True when assertions are off for BrowseController, and then the null check below is skipped.
     */
    static final boolean assertionsDisabled = !BrowseController.class.desiredAssertionStatus();

    public void run() {
        try {
            if (!assertionsDisabled && this.editText.getText() == null) {
                throw new AssertionError();
            }
            // The returned string is what gets logged and shown.
            String runCommand = FileSystemRegistry.findFileSystem(this.parent.command.getPath()).buildPath(this.parent.command.getPath(), this.editText.getText().toString());
            if (TextUtils.isEmpty(runCommand)) {
                runCommand = StringResources.getPlainString(R.string.done);
            }
            Log.i("CMD Executor", runCommand);
            FileUtils.showToast(runCommand, 1);
        } catch (Exception e) {
            Log.e("CMD Executor", e.toString());
            FileUtils.showToast(Integer.valueOf(R.string.failed));
        }
    }
}
