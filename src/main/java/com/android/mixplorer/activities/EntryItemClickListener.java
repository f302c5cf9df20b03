/*
 * Applies a stored custom theme picked from a list. The row's first extra is the theme name and is
 * used as the key into the map of stored themes. The stored value is parsed into a skin list and
 * saved as the custom theme under that name.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;
import java.util.Map;

 class EntryItemClickListener extends ItemClickListener {
    /**
     * True when assertions are off for PreferenceActivity, in which case the null check on map
     * below is skipped.
     */
    private static final boolean assertionsDisabled = (!PreferenceActivity.class.desiredAssertionStatus());
    
    final Map map;
    final List<ListItem> items;
    final PreferenceActivity activity;

     EntryItemClickListener(PreferenceActivity preferenceActivity, List<ListItem> list, Map map) {
        this.activity = preferenceActivity;
        this.items = list;
        this.map = map;
    }

    @Override
    public void onItemClick(View view, int i) {
        String str = (String) ((ListItem) this.items.get(i)).getExtra(0);
        if (!assertionsDisabled && this.map == null) {
            throw new AssertionError();
        }
        Object obj = this.map.get(str);
        // Concatenating with "" turns a missing map entry into the text "null" before it is
        // parsed.
        List values = AppImpl.appSettings.parseSkinList("" + obj);
        this.activity.saveCustomTheme(str, values);
    }
}
