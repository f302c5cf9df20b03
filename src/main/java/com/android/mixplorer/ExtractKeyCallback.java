/*
 * Takes the key typed for a protected archive and runs the stored extract operation into the
 * stored folder, with that key as its tag.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;

/** The key of a protected archive to extract: runs the extract task with the key as its tag. */
class ExtractKeyCallback implements InputValidator {
    final BrowseController owner;
    final int operationId;
    final String targetDir;

    ExtractKeyCallback(final BrowseController owner, final int operationId, final String targetDir) {
        this.owner = owner;
        this.operationId = operationId;
        this.targetDir = targetDir;
    }

    @Override
    public boolean validate(View view, String key) {
        // The key goes in as the third argument; the trailing null, 0 and 0L are passed as they
        // are.
        owner.runOperation(operationId, targetDir, key, null, 0, 0L);
        // Always true, so every key is accepted and the input dialog may close.
        return true;
    }
}
