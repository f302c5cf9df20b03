/*
 * Switches to a theme picked from the list. The row's first extra names the skin, which is stored
 * as the skins name in app settings. The row's title and subtitle become the summary of the themes
 * setting, and the skin is then applied through applySkin.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.TextView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;

import java.util.List;

class ThemeItemClickListener extends ItemClickListener {
    final List<ListItem> themes;

    
    final PreferenceActivity activity;

     ThemeItemClickListener(PreferenceActivity preferenceActivity, List<ListItem> list) {
        this.activity = preferenceActivity;
        this.themes = list;
    }

    @Override
    public void onItemClick(View view, int i) {
        ListItem listItem = (ListItem) this.themes.get(i);
        String str = (String) listItem.getExtra(0);
        AppImpl.appSettings.setSkinsName(str);
        // Title and subtitle are joined by a newline, so the summary spans two lines.
        this.activity.setTitleAndSummary((TextView) this.activity.findViewById(R.id.settings_themes), StringResources.getPlainString(R.string.settings_themes), listItem.getTitle() + "\n" + listItem.getSubtitle());
        this.activity.applySkin(str);
    }
}
