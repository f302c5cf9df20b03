/*
 * Reports the editor's current selection start and end to the activity's status display through
 * updateStatus.
 */
package com.android.mixplorer.activities;

class SelectionRestoreTask implements Runnable {
   final TextEditorActivity activity;

   SelectionRestoreTask(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void run() {
      this.activity.updateStatus(this.activity.editor.getSelectionStart(), this.activity.editor.getSelectionEnd());
   }
}
