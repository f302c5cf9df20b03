/*
 * Returning false leaves every touch on the login WebView to the view's own handling, so nothing
 * is intercepted.
 */
package com.android.mixplorer.dialogs;

import android.view.MotionEvent;
import android.view.View;

class NoopTouchListener implements View.OnTouchListener {
    final WebLoginDialog dialog;

    NoopTouchListener(WebLoginDialog d) {
        dialog = d;
    }

    @Override
    public boolean onTouch(View view, MotionEvent arg1) {
        return false;
    }
}
