package com.android.miwidgets;

/**
 * This class stores the minimum information necessary to undo/redo one
 * interaction (character add/remove)
 * 
 */
final class EditAction {
  final MiEditor editor;
  final int start;
  final CharSequence oldText;
  final CharSequence newText;

  /**
   * oldText was at start before the edit and newText is there after it. Either one may be empty.
   */
  public EditAction(MiEditor editor, int start, CharSequence oldText, CharSequence newText) {
    this.editor = editor;
    this.start = start;
    this.oldText = oldText;
    this.newText = newText;
  }
}
