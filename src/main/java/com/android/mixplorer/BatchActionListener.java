/*
 * Handles a tap in the task list popup, where the tapped entry's sort key picks the action. The
 * key 13657 clears finished tasks and refreshes the badge; any other key is used as a session id
 * whose task is shown in the pane. Both paths close the popup afterward.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.OperationTask;
import com.android.miwidgets.FileListView;

import java.util.Iterator;
import java.util.List;

class BatchActionListener implements AdapterView.OnItemClickListener {
    final ActionBarManager owner;
    final List items;
    final FileListView view;

    BatchActionListener(ActionBarManager actionBar, List list, FileListView fileListView) {
        owner = actionBar;
        items = list;
        view = fileListView;
    }

    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        int id = ((ListItem) adapterView.getAdapter().getItem(i)).getSortKey();
        if (id == 13657) {
            // removes every stopped task that is no longer active
            Iterator it = items.iterator();
            while (it.hasNext()) {
                OperationTask operationTask = (OperationTask) it.next();
                if (operationTask.isStopped() && !operationTask.isActive()) {
                    // Queued handler messages for the task are dropped before the task is removed,
                    // so TaskHandler receives none for it later.
                    owner.taskHandler.removeMessages(operationTask.sessionId);
                    owner.owner.removeTask(operationTask.sessionId);
                }
            }
            owner.updateTaskBadge(-1, false);
        } else {
            owner.taskHandler.removeMessages(id);
            owner.owner.showTask(this.view, id);
        }
        owner.owner.getActivity().contentHelper.dismiss();
    }
}
