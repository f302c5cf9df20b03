/*
 * Writes the given text as a UTF-8 .m3u8 playlist in the playlist directory, then pastes it
 * through the controller's copy flow. Any exception is printed, shown as a failed toast, and makes
 * validate return false.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.util.IoUtils;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.options.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;

class PlaylistCreateCallback implements InputValidator {

    final String content;
    final BrowseController owner;

    PlaylistCreateCallback(BrowseController browseController, String str) {
        this.owner = browseController;
        this.content = str;
    }

    @Override
    public boolean validate(View view, String str) {
        try {
            File file = new File(FileUtils.getPlaylistDir(), str + ".m3u8");
            // Any existing file at this path is deleted first, so the new content replaces it.
            IoUtils.deleteRecursively(file);
            IoUtils.copyStreamToFile(new ByteArrayInputStream(this.content.getBytes("UTF-8")), file, 4096, null, null);
            FileItem fileItem = LocalFileSystem.toFileItem(file);
            HashSet hashSet = new HashSet(1);
            hashSet.add(fileItem);
            // The new file is wrapped in a one-item set, collected as a COPY operation, and pasted
            // under the typed name.
            BrowseController.pasteItems(this.owner, BrowseController.collectItems(this.owner, hashSet, OperationType.COPY), str, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showToast(Integer.valueOf(R.string.failed));
            return false;
        }
    }
}
