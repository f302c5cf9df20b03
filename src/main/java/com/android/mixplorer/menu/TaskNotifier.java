/*
 * Waits for the service connection, then finds the first task with this session id and replays its
 * state to the manager's listener: started, current paths, and byte progress with zero speed.
 */
package com.android.mixplorer.menu;

import java.util.List;

import com.android.mixplorer.options.FileUtils;

class TaskNotifier implements Runnable {
    final OperationManager manager;
    final int sessionId;

    TaskNotifier(OperationManager manager, int id) {
        this.manager = manager;
        this.sessionId = id;
    }

    public void run() {
        // Polls every 100 ms until OperationServiceConnection sets the field.
        while (manager.service == null) {
            FileUtils.sleep(100L);
        }

        for (OperationTask task : (List<OperationTask>) manager.service.threads) {
            if (task.sessionId == this.sessionId) {
                manager.listener.onTaskStarted(task);
                manager.listener.onPathChanged(task, task.currentPath, task.lastPath);
                manager.listener.onProgress(task.requiredBytes, task.processedBytes, 0.0f,
                        task.title);
                return;
            }
        }
    }
}
