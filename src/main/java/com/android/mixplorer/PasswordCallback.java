/*
 * Validates a password for an encrypt or decrypt operation. Input shorter than 6 characters is
 * rejected with a toast. Otherwise it builds the crypt properties and posts a PasswordRunnable 300
 * ms later.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

import java.util.Properties;

class PasswordCallback implements InputValidator {
    final OperationType operation;
    final int operationId;
    final String basePath;
    final BrowseController owner;

    PasswordCallback(final BrowseController owner, final OperationType operation, final int operationId,
            final String basePath) {
        this.owner = owner;
        this.operation = operation;
        this.operationId = operationId;
        this.basePath = basePath;
    }

    @Override
    public boolean validate(View view, String s) {
        // "abcde" (5 chars) is rejected and "abcdef" is accepted; only the lower bound is checked
        // here, although the message shows a range.
        if (s.length() < 6) {
            FileUtils.showToast(StringResources.getFormattedString(R.string.chars_count, new Object[] { "6~32" }));
            return false;
        }

        Properties properties = new Properties();
        // Any operation other than ENCRYPT stores "false".
        properties.put("encrypt",
                (this.operation == OperationType.ENCRYPT) ? "true" : "false");
        // The key property holds the value returned by encryptSecret, not the typed text.
        properties.put("key", AppImpl.settings.encryptSecret(s, true));
        properties.put("version", "2");
        properties.put("filename", "false");
        this.owner.getCurrentList().handler
                .postDelayed(new PasswordRunnable(this, properties), 300L);
        return true;
    }
}
