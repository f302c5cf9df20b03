/*
 * Click handler that signs in a stored remote account. With no network it shows a check-connection
 * toast and stops. Otherwise it asks BrowseActivity.connectAccount to connect the entry's
 * connection under externalKey. It passes a ResponseCallback, which saves the returned token and
 * reloads this list view.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.options.FileUtils;
import com.android.miwidgets.FileListView;

class BookmarkLoginListener implements View.OnClickListener {

    final BrowseActivity activity;
    final RemoteEntry remoteEntry;
    final FileListView fileListView;
    final String externalKey;

    BookmarkLoginListener(BrowseActivity activity, RemoteEntry remoteEntry,
                          FileListView fileListView, String externalKey) {
        this.activity = activity;
        this.remoteEntry = remoteEntry;
        this.fileListView = fileListView;
        this.externalKey = externalKey;
    }

    @Override
    public void onClick(View view) {
        if (!FileUtils.isNetworkAvailable()) {
            FileUtils.showToast(R.string.check_connection);
            return;
        }
        ResponseCallback callback = new ResponseCallback(this);
        activity.connectAccount(remoteEntry.getConnection(), externalKey, callback);
    }
}
