/*
 * Declares one callback receiving a new range and visible amount.
 */
package com.android.miwidgets;

public interface ScrollListener {
  void onRangeChanged(int range, int visible);
}
