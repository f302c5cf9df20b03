/*
 * Public mutable holder of start, end, lineStart and lineEnd values for one editor.
 */
package com.android.miwidgets;

public class SelectionState {
  final MiEditor editor;
  public int lineStart;
  public int lineEnd;
  public int start;
  public int end;

  public SelectionState(MiEditor editor) {
    this.editor = editor;
  }
}
