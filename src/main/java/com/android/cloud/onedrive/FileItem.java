/*
 * Fallback entry for other types; the no-argument form wraps an empty JSON object.
 */
package com.android.cloud.onedrive;

import org.json.JSONObject;

public class FileItem extends DriveItem {

    public FileItem() {
        super(null);
    }

    public FileItem(JSONObject json) {
        super(json);
    }
}
