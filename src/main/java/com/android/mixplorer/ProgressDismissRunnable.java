/*
 * Closes the tag-save progress dialog and clears the host's reference. The null check makes a
 * second run do nothing.
 */
package com.android.mixplorer;

class ProgressDismissRunnable implements Runnable {
    final SaveTagsTask task;

    ProgressDismissRunnable(SaveTagsTask saveTagsTask) {
        task = saveTagsTask;
    }

    @Override
    public void run() {
        if (task.owner.host.settings != null) {
            task.owner.host.settings.dismiss();
            task.owner.host.settings = null;
        }
    }

}
