/*
 * Builds a FileInfoBase entry from one item of a JSON result. It keeps the parent folder key and
 * name, the relevancy and the item type as well as the usual file fields. Unlike MediaFireFile,
 * the constructor reads with getString, so a missing key throws JSONException and fails the whole
 * item. A non-numeric relevancy or size throws NumberFormatException instead of defaulting to 0.
 */
package com.android.cloud.mediafire;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaFireFolderFile extends FileInfoBase {
    private String fileName;
    private String mimeType;
    private String flag;
    private String hash;
    private long createdTime;
    private long createdDate;
    private boolean passwordProtected;
    private String fileType;
    private String quickKey;
    private String privacy;
    private String description;
    private long size;
    private String type;
    private String parentFolderKey;
    private String parentName;
    private int relevancy;

    /**
     * Every key read here must be present. Because "created" is first read with getString, it is
     * known to exist by the time optString reads it again for createdDate.
     */
    public MediaFireFolderFile(JSONObject itemObject) throws JSONException {
        fileName = itemObject.getString("filename");
        fileType = itemObject.getString("filetype");
        parentFolderKey = itemObject.getString("parent_folderkey");
        hash = itemObject.getString("hash");
        privacy = itemObject.getString("privacy");
        type = itemObject.getString("type");
        quickKey = itemObject.getString("quickkey");
        // relevancy and size arrive as strings and are parsed here; an empty string throws rather
        // than becoming 0, so callers must catch per item.
        relevancy = Integer.parseInt(itemObject.getString("relevancy"));
        size = Long.parseLong(itemObject.getString("size"));
        mimeType = itemObject.getString("mimetype");
        flag = itemObject.getString("flag");
        createdTime = FileUtils.parseDate(itemObject.getString("created"), MediaFireConstants.dateFormat);
        createdDate = FileUtils.parseDate(itemObject.optString("created"), MediaFireConstants.dateFormat);
        description = itemObject.getString("description");
        parentName = itemObject.getString("parent_name");
        // Only a value equal to yes, ignoring case, marks the item as password protected.
        passwordProtected = itemObject.getString("password_protected").equalsIgnoreCase("yes");
    }

    /**
     * Sorting uses quickKey, and getInfo below returns the same key.
     */
    @Override
    public String getSortKey() {
        return quickKey;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    /**
     * The modified time reported is the parsed creation time.
     */
    @Override
    public long getModifiedTime() {
        return createdDate;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getInfo() {
        return quickKey;
    }

    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public String getMimeType() {
        return hash;
    }
}
