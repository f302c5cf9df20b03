/*
 * Disables whatever view was clicked, ignoring further taps; owner is held without being used in
 * this class.
 */
package com.android.mixplorer;

import android.view.View;

class DisableOnClick3 implements View.OnClickListener {
    final BrowseController owner;

    DisableOnClick3(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
