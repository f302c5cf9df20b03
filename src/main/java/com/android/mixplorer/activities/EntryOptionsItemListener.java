/*
 * Carries out a choice from a theme's options menu. Position 0 (edit) passes the stored value to
 * importFromClipboard under the same name. Position 1 copies the value to the clipboard. Position
 * 2 deletes the theme and shows the skins dialog again.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListDialog;

class EntryOptionsItemListener extends ItemClickListener {
    final String key;
    
    final EntryOptionsClickListener parent;
    
    final Object value;
    
    final ListDialog dialog;

     EntryOptionsItemListener(EntryOptionsClickListener entryOptionsClickListener, ListDialog listDialog, String str, Object obj) {
        this.parent = entryOptionsClickListener;
        this.dialog = listDialog;
        this.key = str;
        this.value = obj;
    }

    @Override
    public void onItemClick(View view, int i) {
        // The options dialog always closes first, whatever the position.
        this.dialog.dismiss();
        switch (i) {
            case 0:
                this.parent.dialog.dismiss();
                // value.toString() throws if the map had no entry for the key, while case 1 copies
                // the text "null" instead.
                this.parent.activity.importFromClipboard(this.key, this.value.toString());
                return;
            case 1:
                this.parent.activity.copyToClipboard("" + this.value);
                return;
            case 2:
                AppImpl.appSettings.removeSkin(this.key);
                // If the removed theme is the saved customized one, the custom theme is reset by
                // saving with a null name and null values.
                if (this.key.equals(AppImpl.appSettings.getSavedCustomized())) {
                    this.parent.activity.saveCustomTheme(null, null);
                }
                // The theme list is closed, and showSkinsDialog is called to open it again after
                // the removal.
                this.parent.dialog.dismiss();
                this.parent.activity.showSkinsDialog();
                return;
            default:
                return;
        }
    }
}
