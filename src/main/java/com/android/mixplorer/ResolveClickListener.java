/*
 * Queue dialog pause-button handler. It sets the task state for the operation's session id to
 * false, then copies the operation's paused flag back into the dialog.
 */
package com.android.mixplorer;

import android.view.View;

class ResolveClickListener implements android.view.View.OnClickListener {
    final OperationDialogRunnable parent;

    ResolveClickListener(OperationDialogRunnable operationDialogRunnable) {
        parent = operationDialogRunnable;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        parent.listener.activity.getTaskManager().setTaskState(parent.operation.sessionId, false);
        parent.listener.activity.getTaskManager().getQueue().setPaused(parent.operation.paused);
        v.setEnabled(true);
    }
}
