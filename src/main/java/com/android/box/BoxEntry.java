/*
 * Maps one Box item JSON object onto the app's file model, and the no-argument instance with id
 * "0" stands for the root. getSortKey joins id and etag as "id:etag", which is the token form
 * BoxProvider splits to get the item id back.
 */
package com.android.box;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class BoxEntry extends FileInfoBase {

    private String id;
    private String name;
    private long modifiedAt;
    private String type;
    private String sha1;
    private long size;
    private String sharedLink;
    private String etag;

    public BoxEntry() {
        super();
        id = "0";
    }

    /**
     * Missing keys fall back to empty strings or 0 through the opt getters. Names pass through
     * FileUtils.normalizeName, and dates are parsed with the Box timestamp pattern.
     */
    public BoxEntry(JSONObject object) {
        id = object.optString("id");
        name = FileUtils.normalizeName(object.optString("name"));
        modifiedAt = FileUtils.parseDate(object.optString("modified_at"), DateFormats.dateFormat);
        type = object.optString("type");
        sha1 = object.optString("sha1");
        size = object.optLong("size");
        sharedLink = object.optString("shared_link");
        etag = object.optString("etag");
    }


    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public String getInfo() {
        return id;
    }

    @Override
    public String getSortKey() {
        return id + ":" + etag;
    }

    @Override
    public String getMimeType() {
        return sha1;
    }

    public String getSharedLink() {
        return sharedLink;
    }

    @Override
    public String getFileName() {
        return name;
    }

    /**
     * Only the type "folder" counts as a directory, so a missing type, read as an empty string,
     * makes the entry a file.
     */
    @Override
    public boolean isDirectory() {
        return type != null && type.equals("folder");
    }

    @Override
    public long getModifiedTime() {
        return modifiedAt;
    }

    @Override
    public long getSize() {
        return size;
    }
}
