package com.android.mixplorer.activities;

class SaveEnableTask implements Runnable {
   final SaveFileTask owner;

   SaveEnableTask(SaveFileTask paramSaveFileTask) {
      this.owner = paramSaveFileTask;
   }

   public void run() {
      // Runs after every save attempt, on the UI thread: the button follows the editor again,
      // enabled only while there are unsaved changes (after a failed save).
      this.owner.activity.updateButtons();
   }
}
