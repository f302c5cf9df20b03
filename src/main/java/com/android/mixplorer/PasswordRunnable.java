/*
 * Runs on the list handler and passes the stored operation id, base path and crypt properties to
 * runCryptOperation.
 */
package com.android.mixplorer;

import java.util.Properties;

class PasswordRunnable implements Runnable {
    final PasswordCallback callback;
    final Properties properties;

    PasswordRunnable(final PasswordCallback callback, final Properties properties) {
        this.callback = callback;
        this.properties = properties;
    }

    @Override
    public void run() {
        callback.owner.runCryptOperation(callback.operationId, callback.basePath, properties);
    }
}
