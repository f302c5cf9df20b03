/*
 * Handles a tap on a file list item. It focuses the tapped list and clears the pager's drag
 * contents. A tap inside the leading thumbnail strip toggles selection if the folder's view mode
 * shows metadata. Every other tap toggles selection in selection mode and opens the item
 * otherwise.
 */
package com.android.mixplorer.activities;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.ViewMode;
import com.android.miwidgets.FileListView;

class BrowseItemClickListener implements AdapterView.OnItemClickListener {

    final BrowseActivity browser;

    
    final FileListView grid;

     BrowseItemClickListener(BrowseActivity browser,FileListView grid) {
        this.browser = browser;
        this.grid = grid;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.browser.setFocusedList(this.grid.getId());
        FileListAdapter fileListAdapter = (FileListAdapter) this.grid.getAdapter();
        this.browser.pager.setDragContains(null);
        FileItem item = fileListAdapter.getItemAt(i);
        Rect rect = new Rect();
        view.getHitRect(rect);
        // Only a touch from rect.left up to, but not including, rect.left + thumbSize counts as an
        // icon tap. With left 0 and thumbSize 48, touchX 0 to 47 hits the icon.
        if (this.grid.lastTouchX >= rect.left + BitmapUtils.thumbSize || this.grid.lastTouchX < rect.left) {
        } else {
            // lastTouchX is reset to 0 once the touch has been used as an icon tap.
            this.grid.lastTouchX = 0;
            // The view mode is looked up for the adapter's folder path. If that mode does not show
            // metadata, the icon tap falls through to the normal handling below.
            if (((ViewMode) AppImpl.settings.getPreference(((FileListAdapter) this.grid.getAdapter()).getPath(), MenuType.VIEW)).showsMetadata()) {
                this.browser.browseController.toggleSelection(this.grid, i, false);
                return;
            }
        }
        // In selection mode a tap toggles the item instead of opening it.
        if (this.browser.browseController.isSelectionMode()) {
            this.browser.browseController.toggleSelection(this.grid, i, false);
        } else {
            this.browser.browseController.openItem(this.grid, item);
        }
    }
}
