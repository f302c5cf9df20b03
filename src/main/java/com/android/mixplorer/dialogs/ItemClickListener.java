/*
 * Click handlers that do nothing until overridden; a long click reports false, meaning it was not
 * consumed.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

public class ItemClickListener {
    public void onItemClick(View button, int pos) {
    }
    public boolean onItemLongClick(View button, int pos) {
        return false;
    };
}
