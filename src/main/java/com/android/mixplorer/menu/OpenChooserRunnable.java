/*
 * Posted by openFileInternal when the MIME type is unknown or a type choice was asked for; it
 * shows the open-as dialog on the UI thread, where chooseApp decides whether a remembered app may
 * skip it.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.net.Uri;

import com.android.mixplorer.FileItem;

final class OpenChooserRunnable implements Runnable {
    final Activity activity;
    final boolean chooseApp;
    final FileItem item;
    final Uri uri;

    OpenChooserRunnable(Activity activity, FileItem fileItem, boolean z, Uri uri) {
        this.activity = activity;
        this.item = fileItem;
        this.chooseApp = z;
        this.uri = uri;
    }

    @Override
    public void run() {
        FileOpener.showOpenAsDialog(this.activity, this.item, this.chooseApp, this.uri);
    }
}
