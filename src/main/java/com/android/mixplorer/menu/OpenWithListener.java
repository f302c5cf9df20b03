/*
 * Handles a pick in the open-with or share list: it points the shared intent at the chosen
 * activity, may remember that activity for the file's type, and starts it.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

final class OpenWithListener extends ItemClickListener {
    final Activity activity;
    final Intent intent;
    final List items;
    final FileItem item;

    OpenWithListener(List list, Activity activity, Intent intent, FileItem fileItem) {
        this.items = list;
        this.activity = activity;
        this.intent = intent;
        this.item = fileItem;
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the list that showOpenWithDialog built in display order, and extra 0
        // holds the ResolveInfo; an entry whose activityInfo is null only shows a failure toast.
        ActivityInfo activityInfo = ((ResolveInfo) ((ListItem) this.items.get(position)).getExtra(0)).activityInfo;
        if (activityInfo == null) {
            FileUtils.showToast(this.activity, Integer.valueOf(R.string.failed));
            return;
        }
        FileOpener.setIntentComponent(this.intent, activityInfo.packageName, activityInfo.name);
        // Share lists pass no item, so nothing is remembered for them. The saved package and class
        // are what openWithIntent and showOpenAsDialog later look up by type name.
        if (!(this.item == null || TextUtils.isEmpty(this.item.typeName))) {
            CheckBox cb = (CheckBox) BaseDialog.findSiblingView(view, R.string.remember);
            if (cb != null && cb.isChecked()) {
                AppImpl.settings.setPackage(this.item.typeName, activityInfo.packageName, activityInfo.name);
            }
        }
        FileOpener.startIntentSafely(this.activity, this.intent);
    }
}
