/*
 * Runs after the unlock prompt is cancelled. With no startup password stored, it saves an empty
 * one, marks the app running and reloads the list at filePath. If a password exists, the activity
 * is finished through finishBase.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.AppImpl;

class DelayedOpenRunnable implements Runnable {
    final UnlockCancelListener listener;

    DelayedOpenRunnable(UnlockCancelListener aUnlockCancelListener) {
        this.listener = aUnlockCancelListener;
    }

    @Override
    public void run() {
        if (AppImpl.appSettings.getStartupPass() == null) {
            AppImpl.appSettings.setStartupPass("");
            AppImpl.running = true;
            listener.activity.browseController.reload(listener.fileListView, listener.filePath);
        } else {
            listener.activity.finishBase();
        }
    }
}
