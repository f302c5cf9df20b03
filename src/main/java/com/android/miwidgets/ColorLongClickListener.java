/*
 * A long press on the color wheel passes -1 to setColor and returns true, so the press is
 * consumed.
 */
package com.android.miwidgets;

import android.view.View;

class ColorLongClickListener implements View.OnLongClickListener {
   final ColorWheelView view;

   ColorLongClickListener(final ColorWheelView view) {
      this.view = view;
   }

    @Override
    public boolean onLongClick(final View view) {
      this.view.setColor(-1);
      return true;
   }
}
