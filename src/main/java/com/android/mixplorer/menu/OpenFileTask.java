/*
 * Worker-thread body for a file that must be downloaded. It clears the cancel flag, posts the
 * progress dialog, runs openFileInternal with download forced, then posts the dismissal. Showing
 * the dialog is only posted, so progress may arrive before the dialog exists;
 * ProgressUpdateRunnable allows for that.
 */
package com.android.mixplorer.menu;

import android.app.Activity;

import com.android.mixplorer.FileItem;

final class OpenFileTask implements Runnable {
    final Activity activity;
    final boolean chooseApp;
    final boolean checkAlways;
    final FileItem item;
    final boolean openAs;

    OpenFileTask(Activity activity, FileItem item, boolean z, boolean z2, boolean z3) {
        this.activity = activity;
        this.item = item;
        this.chooseApp = z;
        this.openAs = z2;
        this.checkAlways = z3;
    }

    @Override
    public void run() {
        FileOpener.cancelled = false;
        this.activity.runOnUiThread(new ShowProgressRunnable(this));
        FileOpener.openFileInternal(this.activity, this.item, this.chooseApp, this.openAs, this.checkAlways, true);
        this.activity.runOnUiThread(new DismissProgressRunnable(this));
    }
}
