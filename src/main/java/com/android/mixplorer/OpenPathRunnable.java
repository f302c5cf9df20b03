/*
 * Executes on the list handler and passes the stored operation id, base path and typed name to
 * runNamedOperation.
 */
package com.android.mixplorer;

class OpenPathRunnable implements Runnable {
    final String name;
    final OpenPathCallback callback;

    OpenPathRunnable(final OpenPathCallback callback, final String name) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void run() {
        callback.owner.runNamedOperation(callback.operationId, callback.basePath, name);
    }
}
