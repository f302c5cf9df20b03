/*
 * Sends the wheel's current color to its listener; scheduleColorNotify posts it only when a
 * listener is set.
 */
package com.android.miwidgets;

class ColorNotifier implements Runnable {
   final ColorWheelView view;

   ColorNotifier(final ColorWheelView view) {
      this.view = view;
   }

    @Override
    public void run() {
      this.view.colorListener.onColorChanged(this.view.getColor());
   }
}
