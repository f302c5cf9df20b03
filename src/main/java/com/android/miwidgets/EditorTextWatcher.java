/*
 * Before each edit it captures the text about to be replaced, and after the edit it pushes an
 * EditAction (start, old text, new text) onto the editor's undo manager. Both steps are skipped
 * while the editor's replacing flag is set. After the text changes it may request a relayout and
 * then notifies the editor's layout listener.
 */
package com.android.miwidgets;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;

import com.android.mixplorer.options.FileUtils;

public class EditorTextWatcher implements TextWatcher {
  final MiEditor editor;
  private CharSequence removedText;

  public EditorTextWatcher(MiEditor editor) {
    this.editor = editor;

  }

  @Override
  public void afterTextChanged(Editable e) {
    // Below KitKat the selection callback is invoked by hand after each edit.
    if (FileUtils.getSdkVersion() < Build.VERSION_CODES.KITKAT) {
      editor.onSelectionChanged(editor.getSelectionStart(), editor.getSelectionEnd());
    }
    if (editor.getLineHeight() > 0 && editor.getHeight() <= editor.scrollContainer.getHeight()) {
      // Relayout happens when the lines need more height than the container but the editor is not
      // yet taller than it; e.g. 20 px × 30 lines = 600 > 500.
      if (editor.getLineHeight() * editor.getLineCount() > editor.scrollContainer.getHeight()) {
        editor.requestLayout();
      }
    }
    if (editor.layoutListener != null) {
      editor.layoutListener.onRefresh();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // The removed text is captured here because by onTextChanged s already holds the new
    // characters; the same flag check keeps both halves paired.
    if (!editor.replacing) {
      removedText = s.subSequence(start, start + count);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (!editor.replacing) {
      CharSequence newText = s.subSequence(start, start + count);
      editor.undoManager.push(new EditAction(editor, start, removedText, newText));
    }
  }
}
