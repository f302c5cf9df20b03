/*
 * Consumes only action 4 (ACTION_OUTSIDE) and closes the combo's popup; every other action returns
 * false so normal touch handling goes on.
 */
package com.android.miwidgets;

import android.view.MotionEvent;
import android.view.View;

class ComboTouchListener implements View.OnTouchListener{

  final MiCombo combo;

  ComboTouchListener(MiCombo combo) {
    this.combo = combo;
  }
 
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
         // Dismiss the popup on a touch outside of it
         if (motionEvent.getAction() == 4) {
         combo.popup.dismiss();
         return true;
      } 
        return false; 
    }
}
