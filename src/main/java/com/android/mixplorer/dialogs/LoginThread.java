/*
 * Logs in off the UI thread: switches the dialog to its spinner, has the account resolve a token,
 * stores its key and secret through copyEntry, then posts the result to the UI thread.
 */
package com.android.mixplorer.dialogs;

import com.android.cloud.OAuthToken;
import com.android.mixplorer.AppImpl;

class LoginThread extends Thread {
    final LoginDialog owner;
    final String username;
    final String password;

    LoginThread(LoginDialog d, String un, String pw) {
        owner = d;
        username = un;
        password = pw;
    }

    @Override
    public void run() {
        OAuthToken tk = null;

        AppImpl.getActivity().runOnUiThread(new HideProgressRunnable(this));

        boolean result = true;

        try {
            tk = owner.account.resolveAuth(username, password);
            owner.account.copyEntry(null, tk.getKey(), tk.getSecret());
        } catch (Exception e) {
            // Any exception, including a null token failing on getKey, reports failure.
            result = false;
        }

        AppImpl.getActivity().runOnUiThread(new LoginResultRunnable(this, result, tk));
    }
}
