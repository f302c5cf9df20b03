/*
 * Scrolls the popup list to its last item after show. In landscape it scrolls only when the
 * bottom-bar setting is on. Otherwise it scrolls only when the anchor lay in the lower half of the
 * screen. It does nothing once dismiss has cleared the list.
 */
package com.android.mixplorer.dialogs;

import android.content.res.Configuration;

import com.android.mixplorer.AppImpl;

class ScrollToEndTask implements Runnable {
    final ListPopupController popupOwner;
    final boolean above;

    ScrollToEndTask(ListPopupController popupOwner, boolean above) {
        this.popupOwner = popupOwner;
        this.above = above;
    }

    @Override
    public void run() {
        if (popupOwner.listView != null) {
            if (popupOwner.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (AppImpl.appSettings.isBottomBar()) {
                    popupOwner.listView.smoothScrollToPosition(popupOwner.listView.getCount() - 1);
                }
            } else if (!above) {
                popupOwner.listView.smoothScrollToPosition(popupOwner.listView.getCount() - 1);
            }
        }

    }
}
