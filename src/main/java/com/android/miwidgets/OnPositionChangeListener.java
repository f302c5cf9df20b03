/*
 * Declares one callback that receives a new integer position.
 */
package com.android.miwidgets;

public interface OnPositionChangeListener {
  public void onPositionChanged(int newPos);
}
