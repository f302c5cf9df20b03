/*
 * Restores a pane's selection after a refresh, from its last position or else the result's
 * selected index, falling back to 0 beyond the item count.
 */
package com.android.mixplorer;

class SelectionRestorer implements Runnable {
    final ListRefreshRunnable owner;

    SelectionRestorer(ListRefreshRunnable listRefreshRunnable) {
        owner = listRefreshRunnable;
    }

    public void run() {
        int i = owner.pane.lastPosition;
        if (i <= 0) {
            i = owner.parent.result.selectedIndex != null ? owner.parent.result.selectedIndex : 0;
        }
        // With counts 3 and 2 the total is 5: index 4 stays, index 7 becomes 0.
        int position = i < owner.parent.counts.x + owner.parent.counts.y ? i : 0;
        owner.pane.setSelection(Math.min(owner.parent.counts.x + owner.parent.counts.y, position));
    }
}
