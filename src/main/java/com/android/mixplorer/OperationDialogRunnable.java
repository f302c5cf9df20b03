/*
 * Configures and shows the task manager's queue dialog for a started operation, posted through
 * TaskHost's handler. It sets the paused state and type and wires OK to PauseClickListener, Cancel
 * to SkipClickListener and the pause button to ResolveClickListener. All three share this
 * runnable's operation.
 */
package com.android.mixplorer;

import com.android.mixplorer.menu.OperationTask;

class OperationDialogRunnable implements Runnable {
    final TaskHost listener;

    final boolean enabled;

    final OperationTask operation;

    OperationDialogRunnable(TaskHost taskListener, boolean paused, OperationTask operationTask) {
        listener = taskListener;
        enabled = paused;
        operation = operationTask;
    }

    @Override
    public void run() {
        listener.activity.getTaskManager().getQueue().setPaused(enabled);
        listener.activity.getTaskManager().getQueue().setOkListener(new PauseClickListener(this));
        listener.activity.getTaskManager().getQueue().setType(operation.type);
        listener.activity.getTaskManager().getQueue().setCancelListener(new SkipClickListener(this));
        listener.activity.getTaskManager().getQueue().setPauseListener(new ResolveClickListener(this));
        // A stopped operation only closes the dialog. A live one drops its notification, cancels
        // the system notification by session id and shows the dialog.
        if (!operation.isStopped()) {
            operation.notification = null;
            AppImpl.cancelNotification(operation.sessionId);
            listener.activity.getTaskManager().getQueue().show();
        } else {
            listener.activity.getTaskManager().getQueue().dismiss();
        }
    }
}
