/*
 * Each click disables its view, so it cannot fire twice; the stored owner plays no part in that.
 */
package com.android.mixplorer;

import android.view.View;

class DisableOnClick4 implements View.OnClickListener {
    final BrowseController owner;

    DisableOnClick4(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
