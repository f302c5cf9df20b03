/*
 * Touch interceptor for the popup window. A press (action 0) inside the popup's bounds posts the
 * resize runnable after 250 ms, and a release (action 1) cancels it. The runnable therefore runs
 * only for presses held longer than that.
 */
package com.android.mixplorer.dialogs;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchListener implements View.OnTouchListener {
    final ListPopupController controller;

    PopupTouchListener(ListPopupController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if ((action == 0) && (this.controller.popupWindow != null) && (this.controller.popupWindow.isShowing())
                && (x >= 0) && (x < this.controller.popupWindow.getWidth()) && (y >= 0) && (y < this.controller.popupWindow.getHeight())) {
            this.controller.handler.postDelayed(this.controller.resizePopupRunnable, 250);
        } else if (action == 1) {
            this.controller.handler.removeCallbacks(this.controller.resizePopupRunnable);
        }
        // Returning false lets the window handle the touch as usual.
        return false;
    }
}
