/*
 * Turns one file or folder object from a service JSON response into a FileInfoBase entry. The JSON
 * constructor reads name, modification time, directory flag, hashes and size; the empty
 * constructor leaves every field at its default and serves as a placeholder. Accessors return
 * those fields unchanged.
 */
package com.android.hidrive;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class HiDriveFile extends FileInfoBase {

    private String path;
    private long modified, size;
    private boolean isDirectory;

    private String md5, sha1;


    public HiDriveFile(JSONObject cc) {
        // Only the name part of the relative path is kept, so the field holds a name rather than a
        // full path.
        path = FileUtils.getName(FileUtils.toRelativePath(cc.optString("path")));
        // Parsed with the shared format in DateFormats.
        modified = FileUtils.parseDate(cc.optString("modified"), DateFormats.dateFormat);
        isDirectory = cc.optBoolean("is_dir");
        md5 = cc.optString("md5");
        sha1 = cc.optString("sha1");

        try {
            // "bytes" is read as a string and parsed, so a missing key or a non-numeric value ends
            // in the catch below.
            size = Long.parseLong(cc.optString("bytes"));
        } catch (Exception e) {
            // size stays 0 when missing or not numeric
        }
    }

    public HiDriveFile() {
    }

    @Override
    public String getSortKey() {
        return "";
    }

    @Override
    public String getFileName() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return isDirectory;
    }

    @Override
    public long getModifiedTime() {
        return modified;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getInfo() {
        return "";
    }

    /**
     * Returns the MD5 string read from the JSON, or an empty string if it was absent.
     */
    @Override
    public String getExtension() {
        return md5;
    }

    /**
     * Returns the SHA-1 string read from the JSON, or an empty string if it was absent.
     */
    @Override
    public String getMimeType() {
        return sha1;
    }

}
