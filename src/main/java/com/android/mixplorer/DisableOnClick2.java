/*
 * Turns off the clicked view on its first click; the owner field is kept but never read here.
 */
package com.android.mixplorer;

import android.view.View;

class DisableOnClick2 implements View.OnClickListener {
    final BrowseController owner;

    DisableOnClick2(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
