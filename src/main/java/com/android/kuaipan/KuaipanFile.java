/*
 * Represents one remote file or folder entry, built from one element of the service's metadata
 * JSON. Names are normalized and both timestamps are parsed with the shared format. The
 * no-argument form stands for the root folder.
 */
package com.android.kuaipan;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class KuaipanFile extends FileInfoBase {
    private String fileId, shareId, name, rev, type;
    private long createTime, modifyTime;
    private long size;
    private boolean deleted;
    private String sha1;

    /**
     * Root entry: id "0" and type folder, with no name, times or size set.
     */
    public KuaipanFile() {
        fileId = "0";
        type = "folder";
    }

    /**
     * Missing string fields become empty strings and missing numbers 0 or false, so an entry
     * without type reads as a file.
     */
    public KuaipanFile(JSONObject data) {
        fileId = data.optString("file_id");
        name = FileUtils.normalizeName(data.optString("name"));
        rev = data.optString("rev");
        type = data.optString("type");
        modifyTime = FileUtils.parseDate(data.optString("modify_time"), DateFormats.dateFormat);
        createTime = FileUtils.parseDate(data.optString("create_time"), DateFormats.dateFormat);
        size = data.optLong("size");
        deleted = data.optBoolean("is_deleted");
        sha1 = data.optString("sha1");
        shareId = data.optString("share_id");
    }

    @Override
    public String getSortKey() {
        // Entries sort by their id string, not by name.
        return fileId;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        // Only the exact type "folder" counts as a directory; any other value, empty included, is
        // a file.
        return type != null && type.equals("folder");
    }

    @Override
    public long getModifiedTime() {
        return modifyTime;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getInfo() {
        return "";
    }

    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public String getMimeType() {
        // Returns the content hash string from the JSON, empty when absent.
        return sha1;
    }
}
