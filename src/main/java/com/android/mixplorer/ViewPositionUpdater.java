/*
 * Updates the action bar's item count for a pane and optionally animates it in. Outside normal
 * mode and when not restoring, the given point is saved as the selection point and formatted into
 * the count text; the icon reflects bookmark state for the pane's path only while that text is
 * non-empty.
 */
package com.android.mixplorer;

import android.graphics.Point;

import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.FileListView;

class ViewPositionUpdater implements Runnable {
    final ActionBarManager owner;
    final FileListView view;
    final boolean restore;
    final Point position;
    final boolean animate;

    ViewPositionUpdater(ActionBarManager actionBar, FileListView fileListView, boolean restore, Point point, boolean animate) {
        owner = actionBar;
        view = fileListView;
        this.restore = restore;
        position = point;
        this.animate = animate;
    }

    public void run() {
        FileListAdapter fileListAdapter = (FileListAdapter) view.getAdapter();
        if (!restore && !owner.normalMode) {
            owner.selectionPoint = position;
            owner.setNavCount(FileUtils.formatCount(owner.selectionPoint));
            if (owner.navCount.getText() != null && owner.navCount.getText().length() > 0) {
                owner.setNavCountIcon(AppImpl.settings.containsUri(fileListAdapter.getPath(), MenuType.BOOKMARK));
            } else {
                owner.setNavCountIcon(false);
            }
        }
        // Animation is independent of the count update, so a restore can still fade the count in.
        if (animate) {
            owner.animateIn(owner.navCount);
            owner.navCount.startAnimation(owner.fadeIn);
        }
    }
}
