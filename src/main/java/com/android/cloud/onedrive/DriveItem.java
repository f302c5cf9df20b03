/*
 * Reads the fields of one item JSON object, with a null object replaced by an empty one so every
 * getter falls back to "" or 0. create picks a subclass from "type": folder and album use "count"
 * as size, photo, video and audio read "size", and anything else, including a missing type,
 * becomes a FileItem. Thumbnails come from "picture" for photos and videos only.
 */
package com.android.cloud.onedrive;

import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public abstract class DriveItem {
    protected final JSONObject json;

    public DriveItem(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        this.json = json;
    }

    public String getId() {
        String id = json.optString("id");
        return id.length() > 0 ? id : "";
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

    public long getUpdatedTime() {
        return FileUtils.parseDate(json.optString("updated_time"), OneDriveConstants.dateFormat);
    }

    public String getThumbnail() {
        return getType().equals("photo") || getType().equals("video") ? json.optString("picture") : "";
    }

    public long getSize() {
        return getType().equals("folder") || getType().equals("album") ? json.optInt("count") : json.optLong("size");
    }

    public boolean isFolder() {
        return "folder".equals(getType()) || "album".equals(getType());
    }

    /**
     * For example, type "album" with count 12 gives an AlbumItem whose getSize is 12 and whose
     * isFolder is true.
     */
    public static DriveItem create(JSONObject data) {
        String type = data.optString("type");
        return type.equals("folder") ? new FolderItem(data) : type.equals("album") ? new AlbumItem(data) : type.equals("photo") ? new PhotoItem(data) : type.equals("video") ? new VideoItem(data) : type.equals("audio") ? new AudioItem(data) : new FileItem(data);
    }
}
