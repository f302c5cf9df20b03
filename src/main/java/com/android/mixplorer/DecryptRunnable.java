/*
 * Runs on a background thread. It resolves the typed name inside the adapter's folder to a
 * FileItem through the task manager, then passes the item, the list view and the dialog to
 * runFileTask.
 */
package com.android.mixplorer;

import android.widget.EditText;

class DecryptRunnable implements Runnable {
    final EditText nameText;
    final DecryptClick click;
    /**
     * Computed once from BrowseController's assertion status. With assertions enabled, null text
     * raises AssertionError instead of a NullPointerException at toString.
     */
    private static final boolean assertionsOff =
        !BrowseController.class.desiredAssertionStatus();

    DecryptRunnable(final DecryptClick click, final EditText nameText) {
        this.click = click;
        this.nameText = nameText;
    }

    @Override
    public void run() {
        if (!assertionsOff && nameText.getText() == null) {
            throw new AssertionError();
        }

        FileItem item = this.click.owner.activity.getTaskManager().getFile(this.click.adapter.getPath(),
                nameText.getText().toString(), false);
        this.click.owner.runFileTask(this.click.listView, item, this.click.dialog);
    }
}
