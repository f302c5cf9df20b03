/*
 * Carries a view intent with a known MIME type from openFileInternal to the UI thread. There
 * openWithIntent starts a remembered or single matching app, or falls back to the open-with list;
 * chooseApp forces the list.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.mixplorer.FileItem;

final class OpenIntentRunnable implements Runnable {
    final Activity activity;
    final boolean chooseApp;
    final Intent intent;
    final FileItem item;
    final Uri uri;

    OpenIntentRunnable(Activity activity, Intent intent, FileItem fileItem, boolean z, Uri uri) {
        this.activity = activity;
        this.intent = intent;
        this.item = fileItem;
        this.chooseApp = z;
        this.uri = uri;
    }

    @Override
    public void run() {
        FileOpener.openWithIntent(this.activity, this.intent, this.item, this.chooseApp, this.uri);
    }
}
