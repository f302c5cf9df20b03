/*
 * Declares a single no-argument callback, onAction, that implementers run when invoked.
 */
package com.android.miwidgets;

public interface ActionCallback {
  public void onAction();
}
