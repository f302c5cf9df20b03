/*
 * Clears the find box text, if the box exists, and hides the clear button.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.ImageView;

class ClearSearchListener implements View.OnClickListener {
    final ActionBarManager owner;
    final ImageView clearButton;

    ClearSearchListener(ActionBarManager actionBar, ImageView imageView) {
        owner = actionBar;
        clearButton = imageView;
    }

    public void onClick(View view) {
        if (owner.findBox != null) {
            owner.findBox.setText("");
        }
        // 8 is View.GONE; the button is hidden even when findBox is null.
        clearButton.setVisibility(8);
    }
}
