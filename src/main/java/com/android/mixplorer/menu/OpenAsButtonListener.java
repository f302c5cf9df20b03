/*
 * OK-button handler for the open-with dialog: it closes that dialog and opens the five-type
 * open-as dialog with z true, so no remembered app is reused and the user picks a kind.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.dialogs.BaseDialog;

final class OpenAsButtonListener implements View.OnClickListener {
    final Activity activity;
    final BaseDialog dialog;
    final FileItem item;
    final Uri uri;

    OpenAsButtonListener(BaseDialog baseDialog, Activity activity, FileItem fileItem, Uri uri) {
        this.dialog = baseDialog;
        this.activity = activity;
        this.item = fileItem;
        this.uri = uri;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        FileOpener.showOpenAsDialog(this.activity, this.item, true, this.uri);
    }
}
