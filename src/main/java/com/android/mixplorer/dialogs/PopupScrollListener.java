/*
 * When the user starts a touch scroll (state 1), it cancels any delayed resize and runs it at
 * once. This happens only if the popup may need an input method and still has content.
 */
package com.android.mixplorer.dialogs;

import android.widget.AbsListView;

class PopupScrollListener implements AbsListView.OnScrollListener {
    final ListPopupController controller;

    PopupScrollListener(ListPopupController controller) {
        this.controller = controller;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if ((scrollState == 1) && (!this.controller.isInputMethodNotNeeded()) && (this.controller.popupWindow.getContentView() != null)) {
            this.controller.handler.removeCallbacks(this.controller.resizePopupRunnable);
            this.controller.resizePopupRunnable.run();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
