/*
 * Shows a script's labelled stdout and stderr in a MessageDialog titled with the execute string
 * and with the OK button hidden; stdout is added at position 0 and stderr at 1.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.menu.StringResources;

/** @noinspection ALL */
class ScriptOutputTask implements Runnable {
    final String stderr;
    final String stdout;
    final ScriptExecuteTask owner;

    ScriptOutputTask(ScriptExecuteTask owner, String stdout, String stderr) {
        this.owner = owner;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public void run() {
        MessageDialog localMessageDialog = new MessageDialog(this.owner.activity, StringResources.getPlainString(R.string.execute), null);
        localMessageDialog.setOkVisible(false);
        localMessageDialog.addMessage(0, this.stdout);
        localMessageDialog.addMessage(1, this.stderr);
        localMessageDialog.show();
    }
}
