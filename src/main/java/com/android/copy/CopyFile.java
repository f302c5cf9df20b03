/*
 * Builds one file entry from a JSON item in one of two response shapes, chosen by readPath. One
 * shape is path-based with modified_time. The other is a named item with date_last_synced and
 * nested children, which are parsed recursively into the public children list. The getters return
 * the parsed fields, and sort key, info, extension and MIME type are always empty.
 */
package com.android.copy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.mixplorer.FileInfoBase;

public class CopyFile extends FileInfoBase {

    private long size;
    private long modifiedTime;
    private String type;
    private String name;
    public List children = new ArrayList();

    public CopyFile(JSONObject j, boolean readPath) {
        if (readPath) {
            String path = j.optString("path");
            // lastIndexOf gives -1 when there is no slash, so the whole path becomes the name; for
            // "a/b.txt" the name is "b.txt".
            name = path.substring(path.lastIndexOf("/") + 1);
            type = j.optString("type");
            // Seconds times 1000 gives milliseconds; a missing key reads as 0.
            modifiedTime = j.optLong("modified_time") * 1000L;
            size = j.optLong("size");
        } else {
            name = j.optString("name");
            type = j.optString("type");
            modifiedTime = j.optLong("date_last_synced") * 1000L;
            size = j.optLong("size");
            JSONArray children = j.optJSONArray("children");
            if (children != null) {
                for (int i = 0, len = children.length(); i < len; i++) {
                    this.children.add(new CopyFile(children.optJSONObject(i), false));
                }
            }
        }
    }

    @Override
    public String getSortKey() {
        return "";
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        // optString gives "" for a missing type, so such an item counts as a file and equals never
        // sees null.
        return type.equals("dir");
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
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
        return "";
    }
}
