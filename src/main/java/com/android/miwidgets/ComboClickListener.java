/*
 * On click, selects the combo's current item in its list, then shows the popup as a drop-down
 * anchored to the combo.
 */
package com.android.miwidgets;

import android.view.View;

class ComboClickListener implements View.OnClickListener{

  final MiCombo combo;

  ComboClickListener(MiCombo combo) {
    this.combo = combo;
  }
 
    @Override
    public void onClick(View view) {
        combo.list.setSelection(combo.selection);
        combo.popup.showAsDropDown((View) combo);
    }
}
