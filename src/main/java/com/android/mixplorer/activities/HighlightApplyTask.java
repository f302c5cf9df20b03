/*
 * Applies syntax highlighting from the activity's highlightMode. NONE does nothing, EXTENSION is
 * resolved to a concrete type from the editor's file path, and any other mode is applied as it is.
 */
package com.android.mixplorer.activities;

import com.android.util.HighlightType;

class HighlightApplyTask implements Runnable {
   final TextEditorActivity activity;

   HighlightApplyTask(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void run() {
      if (this.activity.highlightMode != HighlightType.NONE) {
         HighlightType localHighlightType = this.activity.highlightMode;
         if (this.activity.highlightMode == HighlightType.EXTENSION) {
            localHighlightType = HighlightType.fromFileName(this.activity.editor.filePath);
         }
         activity.applyHighlight(localHighlightType);
      }
   }
}
