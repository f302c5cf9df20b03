/*
 * Shows the long-pressed view's tag as a toast; returning true consumes the press so no click
 * follows it.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class ItemLongClickListener implements View.OnLongClickListener {
    final ActionBarManager owner;

    ItemLongClickListener(ActionBarManager actionBar) {
        owner = actionBar;
    }

    public boolean onLongClick(View view) {
        FileUtils.showToast(owner.owner.getActivity(), view.getTag());
        return true;
    }
}
