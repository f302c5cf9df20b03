/*
 * Handles a tap in a list dialog by closing the dialog and asking FileOpener to open the stored
 * Uri and item with an app the user picks, using the wildcard MIME type.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.dialogs.ListDialog;

final class ChooserClickListener implements View.OnClickListener {
    private final Activity activity;
    private final FileItem item;
    private final ListDialog dialog;
    private final Uri uri;

    ChooserClickListener(ListDialog dialog, Activity activity, Uri uri, FileItem item) {
        this.dialog = dialog;
        this.activity = activity;
        this.uri = uri;
        this.item = item;
    }

    public void onClick(View v) {
        dialog.dismiss();

        Intent chooserIntent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK makes the chosen app start in its own task.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        FileOpener.openWithChosenApp(activity, chooserIntent, this.uri, "*/*", this.item);
    }
}
