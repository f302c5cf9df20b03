/*
 * Scroll-change listener that does nothing. ScrollSafePopupWindow installs it in place of
 * PopupWindow's own listener.
 */
package com.android.mixplorer.dialogs;

import android.view.ViewTreeObserver;

final class NoOpScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    @Override
    public void onScrollChanged() {
    }
}
