/*
 * Runs off the UI thread. It resolves name plus ".encfs" in the adapter's folder, opens that
 * item's file system by its display name and rebuilds the archive with the typed key. It then
 * hands the item to runFileTask.
 */
package com.android.mixplorer;

import android.widget.EditText;

import com.android.mixplorer.archive.EncryptedArchiveFs;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.FileUtils;

import java.io.IOException;

class EncryptRunnable implements Runnable {
    final EditText nameText;
    final EditText keyText;
    final EncryptClick click;

    EncryptRunnable(final EncryptClick click, final EditText nameText, final EditText keyText) {
        this.click = click;
        this.nameText = nameText;
        this.keyText = keyText;
    }

    @Override
    public void run() {
        FileItem item = click.owner.activity.getTaskManager().getFile(click.adapter.getPath(),
                nameText.getText() + ".encfs", false);
        if (item != null) {
            try {
                EncryptedArchiveFs fs = (EncryptedArchiveFs) FileSystemRegistry.getFileSystem(item.getDisplayName(),
                        true);
                fs.rebuildArchive(keyText.getText().toString());
            } catch (IOException e) {
                FileUtils.showToast(click.owner.activity, R.string.failed);
                // Returning here skips runFileTask and leaves the dismiss-on-OK flag unchanged.
                return;
            }
            // Set only after the rebuild succeeds.
            click.dialog.setDismissOnOk(true);
        }

        // Also reached when the lookup returned null; in that case no rebuild happens and the
        // dismiss flag is not set.
        click.owner.runFileTask(click.listView, item, click.dialog);
    }
}
