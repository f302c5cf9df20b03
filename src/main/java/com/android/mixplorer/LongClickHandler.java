/*
 * Shows the navigation menu on a long press unless the owner is locked; returning false then
 * leaves the press unhandled.
 */
package com.android.mixplorer;

import android.view.View;

class LongClickHandler implements View.OnLongClickListener {
    final ActionBarManager owner;

    LongClickHandler(ActionBarManager actionBar) {
        owner = actionBar;
    }

    public boolean onLongClick(View view) {
        if (owner.owner.isLocked()) {
            return false;
        }
        owner.showNavMenu(view);
        return true;
    }
}
