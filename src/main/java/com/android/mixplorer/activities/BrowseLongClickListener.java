/*
 * Starts or extends a selection on long press. It focuses the list, toggles the item with the
 * long-press flag set, then gives the controller's selection counts to the pager as its drag
 * contents. toggleSelection's result is returned as the consumed flag.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.AdapterView;

import com.android.miwidgets.FileListView;

class BrowseLongClickListener implements AdapterView.OnItemLongClickListener {
   
    final FileListView grid;
    
    final BrowseActivity browser;

     BrowseLongClickListener(BrowseActivity browser, FileListView grid) {
        this.browser = browser;
        this.grid = grid;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Clears the recorded touch position that BrowseItemClickListener tests to detect icon
        // taps.
        this.grid.lastTouchX = 0;
        this.browser.setFocusedList(this.grid.getId());
        boolean a = this.browser.browseController.toggleSelection(this.grid, i, true);
        this.browser.pager.setDragContains(this.browser.browseController.getSelectionCounts());
        return a;
    }
}
