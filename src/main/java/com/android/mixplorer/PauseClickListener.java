/*
 * Queue dialog OK handler that passes the operation to the task manager's updateTask, keeping the
 * button disabled while that call runs.
 */
package com.android.mixplorer;

import android.view.View;

class PauseClickListener implements android.view.View.OnClickListener {
    final OperationDialogRunnable parent;

    PauseClickListener(OperationDialogRunnable operationDialogRunnable) {
        parent = operationDialogRunnable;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        parent.listener.activity.getTaskManager().updateTask(parent.operation);
        v.setEnabled(true);
    }
}
