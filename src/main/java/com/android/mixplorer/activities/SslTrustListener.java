/*
 * Click handler that makes the file system registered under externalKey trust all certificates. If
 * the remember checkbox next to the button is checked, it also writes trust=true into the entry's
 * settings text and saves the entry. Any exception is logged, and the try-again toast is shown in
 * every case.
 */
package com.android.mixplorer.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.options.FileUtils;

class SslTrustListener implements View.OnClickListener {
    final BrowseActivity activity;
    final String externalKey;
    final RemoteEntry remoteEntry;

    SslTrustListener(BrowseActivity activity, String externalKey, RemoteEntry remoteEntry) {
        this.activity = activity;
        this.externalKey = externalKey;
        this.remoteEntry = remoteEntry;
    }

    @Override
    public void onClick(View v) {
        try {
            FileSystemRegistry.getFileSystem(externalKey, true).getAccountInfo().setTrustAll(true);
            CheckBox rememberCheckBox = (CheckBox) BaseDialog.findSiblingView(v, R.string.remember);
            if (rememberCheckBox.isChecked()) {
                // Any trust=0 or trust=false text is removed and the result trimmed, then
                // trust=true is added on its own line. For example, "host=a\ntrust=0" becomes
                // "host=a" and then "host=a\ntrust=true". Null settings become just "trust=true".
                String settings = remoteEntry.getSettings();
                if (settings == null) {
                    settings = "";
                } else {
                    settings = settings.replace("trust=0", "").trim();
                    settings = settings.replace("trust=false", "").trim();
                }
                if (!TextUtils.isEmpty(settings)) {
                    settings = settings + "\n";
                }
                settings = settings + "trust=true";
                remoteEntry.setSettings(settings.trim());
                AppImpl.settings.updateEntry(remoteEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils.showToast(R.string.try_again);
    }
}
