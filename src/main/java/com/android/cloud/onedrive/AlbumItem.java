/*
 * Album entry whose size is its JSON "count", or zero when absent.
 */
package com.android.cloud.onedrive;

import org.json.JSONObject;

public class AlbumItem extends DriveItem {

    public AlbumItem(JSONObject json) {
        super(json);
    }

    @Override
    public long getSize() {
        return json.optInt("count");
    }
}
