/*
 * Opens an options menu for one stored theme. The pressed view's tag gives the row index, and that
 * row's first extra is the theme name. The name and its stored value from map go to an
 * EntryOptionsItemListener, which handles the edit, export and remove entries.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;
import java.util.Map;

 class EntryOptionsClickListener implements View.OnClickListener {
     final PreferenceActivity activity;
     final List items;
     /**
      * Follows PreferenceActivity's assertion status, so the null check on map runs only when
      * assertions are on.
      */
     private static final boolean assertionsDisabled = (!PreferenceActivity.class.desiredAssertionStatus());
     final Map map;
     final ListDialog dialog;

     EntryOptionsClickListener(PreferenceActivity preferenceActivity, List list, Map map, ListDialog listDialog)
    {
        this.activity = preferenceActivity;
        this.items = list;
        this.map = map;
        this.dialog = listDialog;
    }

    @Override
    public void onClick(View view)
    {
        // The tag must hold a decimal row index within items; otherwise parseInt or get throws.
        int parseInt = Integer.parseInt(view.getTag().toString());
        String str = (String) ((ListItem) this.items.get(parseInt)).getExtra(0);
        if (!assertionsDisabled && this.map == null) {
            throw new AssertionError();
        }
        Object obj = this.map.get(str);
        ListDialog listDialog = new ListDialog(this.activity, StringResources.getPlainString(R.string.choose), null);
        listDialog.setItems(new String[]{StringResources.getPlainString(R.string.edit), StringResources.getPlainString(R.string.export), StringResources.getPlainString(R.string.remove)},new EntryOptionsItemListener(this, listDialog, str, obj)).setCancelVisible(false);
        // EntryOptionsItemListener dismisses this dialog itself as its first step for any choice.
        listDialog.setKeepOpen(true);
        listDialog.show();
    }
}
