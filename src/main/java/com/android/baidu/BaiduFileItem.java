/*
 * Turns one JSON entry from a PCS reply into the app's file-info type. The constructor reads
 * fs_id, path, mtime, isdir, md5 and size once, and the getters just return them, with fs_id as
 * the sort key and md5 as the extension. The no-argument form, stored for the root, sets only the
 * id "0".
 */
package com.android.baidu;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class BaiduFileItem extends FileInfoBase {
    private String fsId;
    private String path;
    private long modifiedTime;
    public boolean isDirectory;
    private String md5;
    private long size;

    public BaiduFileItem() {
        this.fsId = "0";
    }

    public BaiduFileItem(JSONObject json) {
        this.fsId = json.optString("fs_id");
        // Only the last segment of the server path is kept, normalized, so getFileName gives a
        // name rather than a path.
        this.path = FileUtils.normalizeName(FileUtils.getName(json.optString("path")));
        this.modifiedTime = json.optLong("mtime");
        // A missing isdir reads as 0, so such an entry counts as a file.
        this.isDirectory = json.optInt("isdir") == 1;
        this.md5 = json.optString("md5");
        this.size = json.optLong("size");
    }

    @Override
    public String getSortKey() {
        return this.fsId;
    }

    @Override
    public String getFileName() {
        return this.path;
    }

    @Override
    public boolean isDirectory() {
        return this.isDirectory;
    }

    @Override
    public long getModifiedTime() {
        return this.modifiedTime;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public String getInfo() {
        return "";
    }

    @Override
    public String getExtension() {
        return this.md5;
    }

    @Override
    public String getMimeType() {
        return "";
    }
}
