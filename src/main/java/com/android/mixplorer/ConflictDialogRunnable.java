/*
 * Shows the file-exists dialog on the handler's thread when TaskHost.onOperation reports a clash
 * between a source and a destination item. Both items are shown with their formatted parent
 * folders. The user's choice goes back through ConflictResultCallback to the waiting
 * ResultCallback.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.FileExistsDialog;
import com.android.mixplorer.menu.ResultCallback;
import com.android.mixplorer.menu.OperationType;

class ConflictDialogRunnable implements Runnable {
    final TaskHost listener;

    final OperationType mode;

    final FileItem dstItem;

    final ResultCallback callback;

    final FileItem srcItem;

    ConflictDialogRunnable(TaskHost taskListener, OperationType operationMode, FileItem fileItem, FileItem fileItem2, ResultCallback taskResult) {
        listener = taskListener;
        mode = operationMode;
        srcItem = fileItem;
        dstItem = fileItem2;
        callback = taskResult;
    }

    @Override
    public void run() {
        FileExistsDialog dialog = new FileExistsDialog(AppImpl.getActivity(), mode);
        // The source folder is passed first and the destination second, matching the order of the
        // two items.
        dialog.showConflict(srcItem, dstItem, BrowseController.formatPath(srcItem.getParentDir(), false), BrowseController.formatPath(dstItem.getParentDir(), false));
        dialog.setListener(new ConflictResultCallback(this));
        dialog.show();
    }
}
