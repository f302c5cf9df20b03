/*
 * Drops the editor's cached lineStarts and invalidates the editor so the view redraws.
 */
package com.android.mixplorer.activities;

class HighlightClearTask implements Runnable {
   final TextEditorActivity activity;

   HighlightClearTask(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void run() {
      this.activity.editor.lineStarts = null;
      this.activity.editor.invalidate();
   }
}
