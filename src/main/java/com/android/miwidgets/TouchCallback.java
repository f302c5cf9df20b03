/*
 * Declares four callbacks: begin, float progress, end and cancel.
 */
package com.android.miwidgets;

public interface TouchCallback {
  public void onBegin();

  public void onProgress(float progress);

  public void onEnd();

  public void onCancel();

}
