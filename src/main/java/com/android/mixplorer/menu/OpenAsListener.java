/*
 * Handles a pick in the open-as list by mapping its position to a MIME type and launch flags, then
 * letting the user choose an app for that type through FileOpener.openWithChosenApp.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListDialog;

final class OpenAsListener extends ItemClickListener {
    final Activity activity;
    final ListDialog dialog;
    final FileItem item;
    final Uri uri;

    OpenAsListener(ListDialog listDialog, Activity activity, Uri uri, FileItem fileItem) {
        this.dialog = listDialog;
        this.activity = activity;
        this.uri = uri;
        this.item = fileItem;
    }

    @Override
    public void onItemClick(View view, int position) {
        String mimeType;
        Intent intent = new Intent();
        // Positions 0 to 4 follow the order in which showOpenAsDialog adds text, image, audio,
        // video and archive. Audio and video get the same flags and false oneshot and configchange
        // extras that buildViewIntent gives media.
        switch (position) {
            case 0:
                mimeType = "text/plain";
                intent.addFlags(268435456);
                break;
            case 1:
                mimeType = "image/*";
                intent.addFlags(268435456);
                break;
            case 2:
                mimeType = "audio/*";
                intent.addFlags(67108864);
                intent.putExtra("oneshot", false);
                intent.putExtra("configchange", false);
                break;
            case 3:
                mimeType = "video/*";
                intent.addFlags(67108864);
                intent.putExtra("oneshot", false);
                intent.putExtra("configchange", false);
                break;
            case 4:
                mimeType = "application/zip";
                intent.addFlags(268435456);
                break;
            default:
                mimeType = "*/*";
                break;
        }
        // The list dialog is closed before the app list opens.
        this.dialog.dismiss();
        FileOpener.openWithChosenApp(this.activity, intent, this.uri, mimeType, this.item);
    }
}
