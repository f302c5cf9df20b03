/*
 * Runs the reset or export action chosen from a list, picked by the item's sort key, and reports
 * done or failed in a toast.
 */
package com.android.mixplorer.activities;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.options.FileUtils;

class ModifyItemClickListener extends ItemClickListener {
    final PreferenceActivity activity;
    final ListItem[] items;

    ModifyItemClickListener(PreferenceActivity activity, ListItem[] listItemArr) {
        this.activity = activity;
        this.items = listItemArr;
    }

    @Override
    public void onItemClick(View view, int position) {
        ListItem listItem = this.items[position];
        try {
            switch (listItem.getSortKey()) {
                // Key 0 resets everything: the startup password, the settings defaults
                // (insertDefaults with true), the server settings and all rows of the packages
                // table, then three more settings below.
                case 0:

                    {
                        AppImpl.appSettings.setStartupPass(null);
                        AppImpl.settings.insertDefaults((SQLiteDatabase) null, true);
                        ServerConfigActivity.clearSettings();
                        AppImpl.settings.deleteRows("packages", null, null);
                        break;
                    }
                case 1:
                    AppImpl.appSettings.setStartupPass(null);
                    break;
                case 2:
                    // Key 2 calls insertDefaults with false, unlike key 0, which passes true.
                    AppImpl.settings.insertDefaults((SQLiteDatabase) null, false);
                    break;
                case 3:
                    ServerConfigActivity.clearSettings();
                    break;
                case 4:

                    {
                        AppImpl.settings.deleteRows("packages", null, null);
                        break;
                    }
                // Key 5 hands the activity to FileIcons and returns early, so no toast is shown.
                case 5:
                    FileIcons.getInstance().bindActivity(this.activity);
                    return;
                case 6:
                    PreferenceActivity.exportSettings();
                    break;
            }
            if (listItem.getSortKey() == 0) {
                AppImpl.appSettings.setAutoUpdate(true);
                AppImpl.appSettings.setEventFlag(false);
                AppImpl.appSettings.setDualPanel(false);
            }
            // Keys without a case change nothing but still reach this toast and report done.
            FileUtils.showToast(Integer.valueOf(R.string.done));
        } catch (Exception e) {
            // An exception from any action is printed and reported as failed; steps already run,
            // for example part of key 0, stay applied.
            e.printStackTrace();
            FileUtils.showToast(Integer.valueOf(R.string.failed));
        }
    }
}
