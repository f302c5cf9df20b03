/*
 * Runs findAll on the current thread, then posts FindResultTask to the editor with that thread so
 * the result step can check it for interruption. Any exception prints its stack trace, shows
 * "failed" and posts no result.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class FindTask implements Runnable {
   final TextEditorActivity activity;

   FindTask(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void run() {
      Thread localThread = Thread.currentThread();
      try {
         activity.findAll();
         this.activity.editor.post(new FindResultTask(this, localThread));
         return;
      } catch (Exception localException) {
         localException.printStackTrace();
         FileUtils.showToast(this.activity, Integer.valueOf(R.string.failed));
      }
   }
}
