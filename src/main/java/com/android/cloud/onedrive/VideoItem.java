/*
 * Video entry whose size is the JSON "size" read as a long, zero when absent.
 */
package com.android.cloud.onedrive;

import org.json.JSONObject;

public class VideoItem extends DriveItem {

    public VideoItem(JSONObject json) {
        super(json);
    }

    @Override
    public long getSize() {
        return json.optLong("size");
    }
}
