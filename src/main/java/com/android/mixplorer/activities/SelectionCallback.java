/*
 * Tints the icons of the text-selection bar in the skin colour when the bar is created, and leaves
 * every item's action to the platform.
 */
package com.android.mixplorer.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

/**
 * Styles the text-selection bar of the app's edit fields (set up by
 * BaseActivity.setupSelectionCallback): the platform's own items (cut, copy, paste, select all)
 * stay and do their usual work, with their icons tinted in the skin's action-bar icon colour, as
 * the app's own action bar is.
 */
class SelectionCallback implements ActionMode.Callback {
    final BaseActivity activity;

    SelectionCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // White is the fallback when the skin sets no action-icon tint.
        int color = ThemeManager.getColor(ThemeKey.TINT_BAR_ACTION_ICONS, "#ffffff");
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the filter does not spread to other
                // users of the same drawable; SRC_IN keeps the icon's shape and fills it with the
                // colour.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        // Returning true lets the selection bar appear; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: nothing changes here, so the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // false leaves the item to the edit field, which cuts, copies or pastes itself.
        return false;
    }

    /**
     * Nothing was set up that needs undoing.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
