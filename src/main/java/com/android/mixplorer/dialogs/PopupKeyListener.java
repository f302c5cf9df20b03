/*
 * Closes a showing popup when the menu, search or camera key arrives (KeyEvent codes 82, 84 and
 * 27) and consumes the event. Key-up events (action 1) and other keys are passed on.
 */
package com.android.mixplorer.dialogs;

import android.view.KeyEvent;
import android.view.View;

class PopupKeyListener implements View.OnKeyListener {
    final ListPopupController popup;

    PopupKeyListener(ListPopupController popup) {
        this.popup = popup;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((this.popup.isPopupShowing()) && (event.getAction() != 1)) {
            switch (keyCode) {
                case 82:
                case 84:
                case 27:
                    this.popup.dismiss();
                    return true;
            }
        }
        return false;
    }
}
