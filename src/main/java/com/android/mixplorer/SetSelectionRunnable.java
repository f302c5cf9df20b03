/*
 * Posted by ApplyResultRunnable to scroll its panel to the position of the applied result.
 */
package com.android.mixplorer;

class SetSelectionRunnable implements Runnable {

    final int position;

    final ApplyResultRunnable parent;

    SetSelectionRunnable(ApplyResultRunnable applyResult, int i) {
        this.parent = applyResult;
        this.position = i;
    }

    public void run() {
        this.parent.panel.setSelection(this.position);
    }
}
