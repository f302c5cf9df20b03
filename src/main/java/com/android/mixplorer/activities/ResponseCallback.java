/*
 * Receives a new OAuth token and stores its key and secret on the remote entry. It then saves the
 * entry through settings and reloads the list view, in that order.
 */
package com.android.mixplorer.activities;

import com.android.cloud.OAuthToken;
import com.android.cloud.TokenListener;
import com.android.mixplorer.AppImpl;

class ResponseCallback implements TokenListener {
    final BookmarkLoginListener listener;

    ResponseCallback(BookmarkLoginListener aBookmarkLoginListener) {
        this.listener = aBookmarkLoginListener;
    }

    @Override
	public void onTokenChanged(OAuthToken token) {
        listener.remoteEntry.setCredentials(token.getKey(), token.getSecret());
        AppImpl.settings.updateEntry(listener.remoteEntry);
        listener.activity.browseController.reload(listener.fileListView, null);
    }
}
