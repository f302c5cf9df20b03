package com.android.mixplorer.activities;

class SaveEnableTask implements Runnable {
   final SaveFileTask owner;

   SaveEnableTask(SaveFileTask paramSaveFileTask) {
      this.owner = paramSaveFileTask;
   }

   public void run() {
      // Runs after every save attempt, on the UI thread.
      this.owner.activity.saveButton.setEnabled(true);
   }
}
