/*
 * Runs on the Timer thread and only posts a CountdownTick to the given Handler, so
 * FileExistsDialog's countdown updates run on the handler's thread.
 */
package com.android.mixplorer.dialogs;

import android.os.Handler;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final FileExistsDialog dialog;
    final Handler handler;

    CountdownTask(FileExistsDialog dialog, Handler handler) {
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.post(new CountdownTick(this));
    }
}
