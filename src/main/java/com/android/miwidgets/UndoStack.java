package com.android.miwidgets;

import java.util.Vector;

/**
 * This class stores each user-interaction (character add/remove) in an
 * EditAction object.
 * 
 * 
 */
final class UndoStack {
  /**
   * cursor counts the actions currently applied. Entries from cursor onward can be redone.
   */
  final MiEditor editor;
  private final Vector history;
  private int cursor;
  /**
   * savePoint starts at 0, so a new stack has no unsaved changes.
   */
  private int savePoint;

  UndoStack(MiEditor editor) {
    this.editor = editor;
    history = new Vector();
  }

  /**
   * Undo the previous action.
   * 
   * 
   * @return The action that was undone. Return null if nothing to undo.
   */
  public EditAction undo() {
    EditAction result;
    if (cursor == 0) {
      result = null;
    }
    else {
      // The action at cursor - 1 is the last one applied.
      cursor--;
      result = (EditAction) history.get(cursor);
    }

    return result;
  }

  /**
   * Push new action to the stack of undo/redo operation.
   * 
   * 
   * @param action
   *          The action performed.
   */
  public void push(EditAction action) {
    // When a new action is pushed onto the stack, everything after cursor is
    // lost, including the save point, if applicable.
    if (savePoint > cursor) {
      savePoint = -1;
    }
    history.setSize(cursor);
    // Example: with 5 entries and cursor 3, the history is cut to 3 before adding, and cursor
    // becomes 4. A save point beyond the cut can no longer be reached.
    history.add(action);
    cursor++;
  }

  /**
   * Redo the last action.
   * 
   * 
   * @return The action that was redone. Return null if nothing to redo.
   */
  public EditAction redo() {
    EditAction result;
    if (cursor == history.size()) {
      result = null;
    }
    else {
      result = (EditAction) history.get(cursor);
      cursor++;
    }
    return result;
  }

  /**
   * Undo or redo (as appropriate) until the last save point.
   * 
   * 
   * @post cursor == savePoint
   */
  public void moveToSavePoint() {
    // This ends only if each editor.undo() or editor.redo() call moves cursor by exactly one.
    while (cursor != savePoint && savePoint >= 0) {
      if (cursor > savePoint) {
        editor.undo();
      }
      else if (cursor < savePoint) {
        editor.redo();
      }
    }
  }

  /**
   * Mark current buffer as a save point, that is cursor == savePoint.
   * 
   * 
   * @post cursor == savePoint
   */
  public void markSavePoint() {
    savePoint = cursor;
  }

  /**
   * @return True iff buffer contents differs from the last save point.
   */
  public boolean hasUnsavedChanges() {
    return savePoint != cursor;
  }

  /**
   * Return true iff undo is possible.
   * 
   * 
   * @return True iff undo is possible.
   */
  public boolean canUndo() {
    return cursor > 0;
  }

  /**
   * Return true iff redo is possible.
   * 
   * 
   * @return True iff redo is possible.
   */
  public boolean canRedo() {
    return cursor < history.size();
  }
}
