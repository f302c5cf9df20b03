/*
 * Toggles one boolean app setting per list item, chosen by the item's sort key. It then sets the
 * item's icon to the checked or unchecked drawable to match the new value. Some toggles also OR a
 * bit into the activity's resultFlags and pass it to setResult, so the caller learns what changed.
 */
package com.android.mixplorer.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

class MoreItemClickListener extends ItemClickListener {
    final PreferenceActivity activity;
    final Drawable uncheckedDrawable;
    final Drawable checkedDrawable;
    final ListItem[] items;

    /**
     * The third argument is the checked drawable and the fourth the unchecked one.
     */
    MoreItemClickListener(PreferenceActivity activity, ListItem[] listItemArr, Drawable drawable, Drawable drawable2) {
        this.activity = activity;
        this.items = listItemArr;
        this.checkedDrawable = drawable;
        this.uncheckedDrawable = drawable2;
    }

    /**
     * Synchronized on the listener, so two clicks cannot interleave their flip-and-read-back
     * steps.
     */
    @Override
    public synchronized void onItemClick(View view, int position) {
        // v stays false for keys without a case (such as 0 or 2), so those items get the unchecked
        // icon and no setting changes.
        boolean v = false;
        ListItem listItem = this.items[position];
        try {
            switch (listItem.getSortKey()) {
                case 1:
                    // Each case flips the setting and reads it back, so the icon reflects the
                    // stored value.
                    AppImpl.appSettings.setSwipeNewTab(!AppImpl.appSettings.isSwipeNewTab());
                    v = AppImpl.appSettings.isSwipeNewTab();
                    break;
                case 3:
                    AppImpl.appSettings.setAutoFolderPreview(!AppImpl.appSettings.isAutoFolderPreview());
                    v = AppImpl.appSettings.isAutoFolderPreview();
                    break;
                case 4:

                    {
                        AppImpl.appSettings.setOnlyFolderName(!AppImpl.appSettings.isOnlyFolderName());
                        v = AppImpl.appSettings.isOnlyFolderName();
                        // Result bits: 16 folder name, 4 split action bar, 8 bottom bar, 32 tab
                        // bar; toggling the bottom bar and then the tab bar gives 8 | 32 = 40.
                        this.activity.resultFlags = this.activity.resultFlags | 16;
                        this.activity.setResult(this.activity.resultFlags);
                        break;
                    }
                case 5:

                    {
                        AppImpl.appSettings.setSplitActionBar(!AppImpl.appSettings.isSplitActionBar());
                        v = AppImpl.appSettings.isSplitActionBar();
                        this.activity.resultFlags = this.activity.resultFlags | 4;
                        this.activity.setResult(this.activity.resultFlags);
                        break;
                    }
                case 6:
                    AppImpl.appSettings.setDualPanel(!AppImpl.appSettings.isDualPanel());
                    v = AppImpl.appSettings.isDualPanel();
                    break;
                case 7:

                    {
                        AppImpl.appSettings.setBottomBar(!AppImpl.appSettings.isBottomBar());
                        v = AppImpl.appSettings.isBottomBar();
                        this.activity.resultFlags = this.activity.resultFlags | 8;
                        this.activity.setResult(this.activity.resultFlags);
                        // Only the bottom bar toggle also calls reinsertTopBar on the activity.
                        this.activity.reinsertTopBar();
                        break;
                    }
                case 8:

                    {
                        AppImpl.appSettings.setShowTabBar(!AppImpl.appSettings.isShowTabBar());
                        v = AppImpl.appSettings.isShowTabBar();
                        this.activity.resultFlags = this.activity.resultFlags | 32;
                        this.activity.setResult(this.activity.resultFlags);
                        break;
                    }
            }
            listItem.setResolvedIcon(v ? this.checkedDrawable : this.uncheckedDrawable);
        } catch (Exception e) {
            // On an exception the icon is left unchanged and a failure toast is shown.
            e.printStackTrace();
            FileUtils.showToast(Integer.valueOf(R.string.failed));
        }
    }
}
