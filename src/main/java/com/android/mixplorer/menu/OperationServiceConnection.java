/*
 * Links the manager to the operation service: on connection it stores the service on the manager,
 * unpauses it and gives it a new OperationDialog on the activity as its listener. Disconnection
 * does nothing here, so manager.service is not cleared.
 */
package com.android.mixplorer.menu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.services.OperationBinder;

class OperationServiceConnection implements ServiceConnection {
    final BrowseActivity activity;
    final OperationManager manager;

    OperationServiceConnection(OperationManager manager, BrowseActivity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Sets the session first, since TaskNotifier spins until manager.service is non-null and
        // only proceeds after this line.
        manager.service = ((OperationBinder) iBinder).getService();
        manager.service.paused = false;
        // A new dialog is made on each connection, replacing any earlier listener.
        manager.service.listener = new OperationDialog(activity);
    }

    public void onServiceDisconnected(ComponentName componentName) {
    }
}
