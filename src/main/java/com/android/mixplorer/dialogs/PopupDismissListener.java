/*
 * Runs when the popup closes. It clears the selected state that PopupHelper.showAsDropDown sets on
 * an ImageView anchor and leaves other anchors untouched.
 */
package com.android.mixplorer.dialogs;

import android.widget.ImageView;
import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final PopupHelper helper;

    PopupDismissListener(PopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss() {
        if (this.helper.popup.getAnchorView() instanceof ImageView) {
            this.helper.popup.getAnchorView().setSelected(false);
        }
    }
}
