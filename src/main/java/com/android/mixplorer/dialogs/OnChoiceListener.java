/*
 * Receives a FileExistsDialog's chosen action and the state of its remember box.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.menu.ConflictAction;

public interface OnChoiceListener {
    void onChoice(ConflictAction action, boolean remember);
}
