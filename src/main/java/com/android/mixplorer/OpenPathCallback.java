/*
 * Accepts any typed name. It schedules the stored operation with its base path and that name on
 * the current list's handler 300 ms later.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;

class OpenPathCallback implements InputValidator {
    final String basePath;
    final BrowseController owner;
    final int operationId;

    OpenPathCallback(final BrowseController owner, final int operationId, final String basePath) {
        this.owner = owner;
        this.operationId = operationId;
        this.basePath = basePath;
    }

    @Override
    public boolean validate(View view, String name) {
        owner.getCurrentList().handler.postDelayed(new OpenPathRunnable(this, name), 300L);
        // Always returns true, so this validator never rejects input; any checking happens in
        // runNamedOperation.
        return true;
    }
}
