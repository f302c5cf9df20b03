package com.android.mixplorer.dialogs;

import android.net.Uri;

/**
 * Receives save and remove requests from NetworkDialog.
 */
public interface NetworkListener {
    /**
     * @param uri       server uri built from scheme and authority
     * @param name      display name
     * @param username  user name
     * @param password  password
     * @param advanced  advanced settings
     * @return ignored by the dialog
     */
    public boolean saveServer(Uri uri, String name, String username, String password, String advanced);

    /**
     * @param uri server uri to be removed
     * @return ignored by the dialog
     */
    public boolean removeServer(Uri uri);

}
