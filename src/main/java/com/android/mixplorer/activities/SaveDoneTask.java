/*
 * Completes a successful save on the UI thread, first showing a "done" toast.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

/** @noinspection ALL */
class SaveDoneTask implements Runnable {
    final SaveFileTask owner;

    SaveDoneTask(SaveFileTask paramSaveFileTask) {
        this.owner = paramSaveFileTask;
    }

    public void run() {
        FileUtils.showToast(this.owner.activity, StringResources.getPlainString(R.string.done));
        // When the save was meant to close the editor, the activity finishes and neither a reload
        // nor a button update follows.
        if (this.owner.finish) {
            this.owner.activity.finish();
            return;
        }
        // A partly loaded file is reloaded so the new readPosition and cursorPosition take effect.
        if (!this.owner.activity.editor.fullyLoaded)
            this.owner.activity.navigate(ActionType.RELOAD);
        // Runs for both fully and partly loaded files.
        this.owner.activity.updateButtons();
    }
}
