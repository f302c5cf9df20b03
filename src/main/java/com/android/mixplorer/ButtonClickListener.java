/*
 * Routes each click to the owner's onToolbarAction with the clicked view's id and the view itself.
 */
package com.android.mixplorer;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final ActionBarManager owner;

    ButtonClickListener(ActionBarManager actionBar) {
        owner = actionBar;
    }

    public void onClick(View view) {
        owner.onToolbarAction(view.getId(), view);
    }
}
