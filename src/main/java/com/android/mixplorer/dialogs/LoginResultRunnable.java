/*
 * Runs on the UI thread with LoginThread's outcome. Success hands the callback a new token from
 * the key and secret, disables both buttons and closes the dialog. Failure shows the form and
 * error again, clears the password and allows another try.
 */
package com.android.mixplorer.dialogs;

import com.android.cloud.OAuthToken;

class LoginResultRunnable implements Runnable {
    final LoginThread owner;
    final boolean success;
    final OAuthToken token;

    LoginResultRunnable(LoginThread runner, boolean b, OAuthToken oAuthToken) {
        owner = runner;
        success = b;
        token = oAuthToken;
    }

    @Override
    public void run() {
        if (success) {
            owner.owner.callback.onTokenChanged(new OAuthToken(token.getKey(), token.getSecret()));
            owner.owner.okButton.setClickable(false);
            owner.owner.cancelButton.setClickable(false);
            owner.owner.dismiss();
        } else {
            owner.owner.setLoading(true);
            owner.owner.passwordField.setText("");
            owner.owner.busy = false;
        }
    }
}
