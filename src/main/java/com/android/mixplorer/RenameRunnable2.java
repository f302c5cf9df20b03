/*
 * Run on the list handler. It passes the stored operation id, the typed name and the rename
 * properties to runOperation, the same overload that RefreshRunnable calls with a folder path.
 */
package com.android.mixplorer;

import java.util.Properties;

class RenameRunnable2 implements Runnable {
    final Properties properties;
    final String name;
    final int operationId;
    final RenameClick click;

    RenameRunnable2(final RenameClick click, final int operationId, final String name, final Properties properties) {
        this.click = click;
        this.operationId = operationId;
        this.name = name;
        this.properties = properties;
    }

    @Override
    public void run() {
        this.click.owner.runOperation(this.operationId, this.name, this.properties);
    }
}
