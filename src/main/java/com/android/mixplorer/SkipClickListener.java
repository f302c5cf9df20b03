/*
 * Queue dialog cancel handler that calls cancel on the operation, keeping the button disabled
 * during the call.
 */
package com.android.mixplorer;

import android.view.View;

class SkipClickListener implements android.view.View.OnClickListener {
    final OperationDialogRunnable parent;

    SkipClickListener(OperationDialogRunnable operationDialogRunnable) {
        parent = operationDialogRunnable;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        parent.operation.cancel();
        v.setEnabled(true);
    }

}
