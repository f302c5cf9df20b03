/*
 * Runs the editor text as a script through AppImpl.history and shows its output.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.AppImpl;

class ScriptExecuteTask implements Runnable {
   final TextEditorActivity activity;

   ScriptExecuteTask(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void run() {
      StringBuilder localStringBuilder1 = new StringBuilder();
      StringBuilder localStringBuilder2 = new StringBuilder();
      try {
         AppImpl.history.prepare();
         String str = this.activity.editor.getText().toString();
         // The text is executed with " echo -n $" appended on a new line; stdout and stderr are
         // collected into the two builders, and 4000 is passed through as given.
         AppImpl.history.execute(str + "\n echo -n $\n", localStringBuilder1, localStringBuilder2, 4000);
      } catch (Exception localException) {
         // Any exception from prepare or execute is shown as a toast instead of the output.
         this.activity.runOnUiThread(new ScriptErrorTask(this, localException));
         return;
      }
      // Output is dropped if the activity is already finishing.
      if (!this.activity.isFinishing()) {
         String stdout = "STDOUT:\n" + localStringBuilder1.toString();
         String stderr = "STDERR:\n" + localStringBuilder2.toString();
         this.activity.runOnUiThread(new ScriptOutputTask(this, stdout, stderr));
      }
   }
}
