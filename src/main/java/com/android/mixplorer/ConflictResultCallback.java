/*
 * Forwards the user's conflict choice to the operation's callback as a two-element array, with the
 * action first and the remember flag second; receivers must read it in that order.
 */
package com.android.mixplorer;

import com.android.mixplorer.menu.ConflictAction;

class ConflictResultCallback implements com.android.mixplorer.dialogs.OnChoiceListener {
    final ConflictDialogRunnable parent;

    ConflictResultCallback(ConflictDialogRunnable conflictDialogRunnable) {
        parent = conflictDialogRunnable;
    }

    @Override
    public void onChoice(ConflictAction action, boolean remember) {
        parent.callback.onResult(new Object[] {action, remember});
    }
}
