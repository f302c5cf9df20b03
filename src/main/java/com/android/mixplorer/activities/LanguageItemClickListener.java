/*
 * Applies the language chosen from a list.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.TextView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.StringResources;

import java.util.List;

class LanguageItemClickListener extends ItemClickListener {
    final PreferenceActivity activity;
    final List languages;

    LanguageItemClickListener(PreferenceActivity activity, List list) {
        this.activity = activity;
        this.languages = list;
    }

    @Override
    public void onItemClick(View view, int position) {
        ListItem listItem = (ListItem) this.languages.get(position);
        // Extra 0 of the chosen item holds the language code; it is saved and then used as the
        // string context.
        String str = (String) listItem.getExtra(0);
        AppImpl.appSettings.setLangs(str);
        this.activity.setTitleAndSummary((TextView) this.activity.findViewById(R.id.settings_langs), StringResources.getPlainString(R.string.settings_localization), listItem.getTitle() + "\n" + listItem.getSubtitle());
        // The string context switches before setupViews, so the rebuilt views take their texts in
        // the new language.
        StringResources.setPackageContext(str);
        this.activity.setupViews();
        // Bit 2 is ORed in so that changes made earlier in the same session stay in the result
        // code, e.g. 4 becomes 6.
        this.activity.resultFlags = this.activity.resultFlags | 2;
        this.activity.setResult(this.activity.resultFlags);
    }
}
