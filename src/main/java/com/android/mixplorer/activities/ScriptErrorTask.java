/*
 * Shows a failed script run's exception, as its toString() text, in a toast after
 * ScriptExecuteTask posts it to the UI thread.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.options.FileUtils;

/** @noinspection ALL */
class ScriptErrorTask implements Runnable {
    final Exception error;
    final ScriptExecuteTask owner;

    ScriptErrorTask(ScriptExecuteTask paramScriptExecuteTask, Exception paramException) {
        this.owner = paramScriptExecuteTask;
        this.error = paramException;
    }

    public void run() {
        FileUtils.showToast(this.error.toString());
    }
}
