/*
 * Routes each click to the owner's onToolbarAction, passing the clicked view's id and the view
 * itself.
 */
package com.android.mixplorer;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener {
    final ActionBarManager owner;

    ActionClickListener2(ActionBarManager actionBar) {
        owner = actionBar;
    }

    public void onClick(View view) {
        owner.onToolbarAction(view.getId(), view);
    }
}
