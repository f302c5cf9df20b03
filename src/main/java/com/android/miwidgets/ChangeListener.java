/*
 * Declares a single no-argument onRefresh callback for implementers to handle.
 */
package com.android.miwidgets;

public interface ChangeListener {
  void onRefresh();
}
