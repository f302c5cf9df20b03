/*
 * Receives ColorWheelView's color through a ColorNotifier posted with a delay.
 */
package com.android.miwidgets;

public interface OnColorChangedListener {
   void onColorChanged(final int color);
}
