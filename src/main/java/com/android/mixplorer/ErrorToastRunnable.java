/*
 * Shows a long toast with a save failure's text on the UI thread.
 */
package com.android.mixplorer;

import android.widget.Toast;

import com.android.mixplorer.options.FileUtils;

class ErrorToastRunnable implements Runnable {
    final SaveTagsTask parent;

    final Exception error;

    ErrorToastRunnable(SaveTagsTask saveTagsTask, Exception exception) {
        parent = saveTagsTask;
        error = exception;
    }

    @Override
    public void run() {
        // Only the IllegalArgumentException prefix is removed, so that type shows just its message
        // while other types keep their class name.
        FileUtils.showToast(parent.owner.host.getActivity(), error.toString().replace("java.lang.IllegalArgumentException: ", ""), Toast.LENGTH_LONG);
    }
}
