/*
 * Clears the password field's hint on any text change in the server settings screen.
 */
package com.android.mixplorer.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the masked "*******" hint of the password field as soon as its text changes, so that
 * Save stores what was typed. An untouched field keeps the hint and the stored password stays.
 */
class PasswordWatcher implements TextWatcher {
    final ServerConfigActivity activity;

    PasswordWatcher(ServerConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Fires for every change, deletions included; once cleared, the hint is never put back
        // here.
        this.activity.passwordField.setHint("");
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
