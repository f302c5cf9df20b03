/*
 * Pushes one progress step (done, total, percent and text) to the controller's progress dialog;
 * when no dialog is open the step is dropped.
 */
package com.android.mixplorer;

class ProgressNotifier implements Runnable {
    final TaskHost owner;
    final long done;
    final long total;
    final float percent;
    final String text;

    ProgressNotifier(TaskHost taskHost, long done, long total, float percent, String text) {
        owner = taskHost;
        this.done = done;
        this.total = total;
        this.percent = percent;
        this.text = text;
    }

    public void run() {
        if (owner.controller.getProgressDialog() != null) {
            owner.controller.getProgressDialog().update(this.done, this.total, this.percent, this.text);
        }
    }
}
