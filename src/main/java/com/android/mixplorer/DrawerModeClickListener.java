/*
 * Toggles the saved drawer mode between bookmarks and history on each click, then has the owning
 * controller rebuild its drawer view to match.
 */
package com.android.mixplorer;

import android.view.View;

/**
 * Switches the drawer between bookmarks and history and lists the chosen one.
 */
class DrawerModeClickListener implements View.OnClickListener {
    final BrowseController owner;

    DrawerModeClickListener(final BrowseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Only HISTORY turns into BOOKMARK; any other mode becomes HISTORY.
        AppImpl.appSettings.setDrawerMode(AppImpl.appSettings.getDrawerMode() == BookmarkMode.HISTORY
                ? BookmarkMode.BOOKMARK : BookmarkMode.HISTORY);
        // Runs after the setting is saved, so the drawer reads the new mode.
        owner.updateDrawer(owner.drawerView);
    }
}
