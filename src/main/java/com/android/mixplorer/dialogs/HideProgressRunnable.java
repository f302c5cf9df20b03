/*
 * LoginThread posts this to the UI thread; setLoading(false) hides the form and shows the running
 * spinner.
 */
package com.android.mixplorer.dialogs;

class HideProgressRunnable implements Runnable {
    final LoginThread owner;

    HideProgressRunnable(LoginThread dialog) {
        owner = dialog;
    }

    @Override
    public void run() {
        owner.owner.setLoading(false);
    }
}
