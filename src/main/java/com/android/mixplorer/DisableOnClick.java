/*
 * Disables the clicked view so it gets no further clicks until it is re-enabled; owner is stored
 * but not used.
 */
package com.android.mixplorer;

import android.view.View;

class DisableOnClick implements View.OnClickListener {
    final BrowseController owner;

    DisableOnClick(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
