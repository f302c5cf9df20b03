/*
 * Reacts to task status messages: a stopped task matching the message's session id is dropped from
 * the task list, and once the list is empty the task button is hidden. The task popup is closed
 * when it is anchored to that button and either change happens.
 */
package com.android.mixplorer;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.android.mixplorer.menu.OperationTask;

import java.util.Iterator;
import java.util.List;

class TaskHandler extends Handler {
    final ActionBarManager owner;

    TaskHandler(ActionBarManager actionBar) {
        owner = actionBar;
    }

    public void handleMessage(Message message) {
        ImageView imageView = owner.taskListButton;
        List taskList = owner.owner.getTasks();
        Iterator it = taskList.iterator();
        // message.what carries the session id of the task that changed
        while (it.hasNext()) {
            OperationTask operationTask = (OperationTask) it.next();
            if (operationTask.sessionId == message.what) {
                if (operationTask.isStopped()) {
                    taskList.remove(operationTask);
                    if (owner.owner.getActivity().contentHelper.getAnchorView() == imageView) {
                        owner.owner.getActivity().contentHelper.dismiss();
                    }
                }
                // Ends the loop right after a removal, so the iterator is not advanced over the
                // changed list.
                break;
            }
        }
        if (taskList.size() <= 0) {
            // 8 is View.GONE; it is kept in the field even when the button view is null.
            owner.taskListVisibility = 8;
            if (owner.taskListButton != null) {
                owner.taskListButton.setVisibility(owner.taskListVisibility);
            }
            if (owner.owner.getActivity().contentHelper.getAnchorView() == imageView) {
                owner.owner.getActivity().contentHelper.dismiss();
            }
        }
    }
}
