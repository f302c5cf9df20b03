/*
 * Creates and shows the tag-save progress dialog on the UI thread and stores it in host.settings,
 * where FileSavedRunnable and ProgressDismissRunnable find it. The worker thread is kept so Cancel
 * can interrupt it.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.OperationDialog;

class ProgressShowRunnable implements Runnable {
    final SaveTagsTask parent;

    final Thread thread;

    ProgressShowRunnable(SaveTagsTask saveTagsTask, Thread thread) {
        parent = saveTagsTask;
        this.thread = thread;
    }

    @Override
    public void run() {
        parent.owner.host.settings = new OperationDialog(parent.owner.host.getActivity());
        parent.owner.host.settings.setCancelListener(new CancelClickListener2(this));
        parent.owner.host.settings.show();
    }
}
