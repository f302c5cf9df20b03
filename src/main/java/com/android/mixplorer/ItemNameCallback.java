package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.options.FileUtils;

/**
 * Creates a file or folder from the entered name, then refreshes.
 */
class ItemNameCallback implements InputValidator {

    final String title;
    final boolean isFolder;
    final String text;
    final BrowseController owner;

    ItemNameCallback(BrowseController browseController, String str, boolean z, String str2) {
        this.owner = browseController;
        this.title = str;
        this.isFolder = z;
        this.text = str2;
    }

    @Override
    public boolean validate(View view, String str) {
        // Folders get no extension; files reuse the extension of the given text.
        FileUtils.createItem(this.owner.activity, this.title, str, this.isFolder ? "" : FileUtils.getExtension(this.text), this.isFolder);
        this.owner.refreshAll();
        FileUtils.showToast(this.owner.activity, Integer.valueOf(R.string.done));
        // Always accepts the input; no failure is reported from here.
        return true;
    }
}
