/*
 * Listener that ListPopupController puts on each drop-down list. Once a real item is selected, it
 * turns off the forced touch mode that refreshList switches on.
 */
package com.android.mixplorer.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ListPopupController popup;

    ItemSelectedListener(ListPopupController popup) {
        this.popup = popup;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // -1 is AdapterView's invalid position, so a cleared selection leaves the flag as it is.
        // The cast holds because buildDropDown always creates a PopupListView.
        if (position != -1) {
            ListView lv = this.popup.listView;
            if (lv != null) {
                ((PopupListView) lv).touchMode = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
