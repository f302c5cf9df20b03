/*
 * Cancel handler for the tag-save progress dialog. It disables the button, interrupts the worker
 * thread and raises the host's pendingRefresh flag.
 */
package com.android.mixplorer;

import android.view.View;

class CancelClickListener2 implements android.view.View.OnClickListener {
    final ProgressShowRunnable parent;

    CancelClickListener2(ProgressShowRunnable progressShowRunnable) {
        parent = progressShowRunnable;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        parent.thread.interrupt();
        // SaveTagsTask checks this flag as well as the interrupt after each save, so either one
        // stops the loop.
        parent.parent.owner.host.pendingRefresh = true;
    }

}
