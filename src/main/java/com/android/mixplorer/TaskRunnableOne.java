/*
 * Sets the two paths shown by the progress dialog, host first then path, each passed through
 * formatPath; nothing happens when no dialog is open.
 */
package com.android.mixplorer;

class TaskRunnableOne implements Runnable {
    final TaskHost owner;
    final String host;
    final String path;

    TaskRunnableOne(TaskHost taskHost, String host, String path) {
        owner = taskHost;
        this.host = host;
        this.path = path;
    }

    public void run() {
        if (owner.controller.getProgressDialog() != null) {
            owner.controller.getProgressDialog().setPaths(BrowseController.formatPath(this.host, false), BrowseController.formatPath(path, false));
        }
    }
}
