/*
 * Builds one file entry from an object in a container listing JSON. The name is cut to its last
 * segment and normalized, the date is parsed with the shared UTC format, and the hash, size and
 * folder flag are read as given. The getters only return these stored fields, and a folder is told
 * by its content type alone.
 */
package com.android.hubic;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

/**
 * Hubic files
 * 
 */
public class HubicFile extends FileInfoBase {

    private String hash;

    private String name;

    public boolean directory;

    private long size;

    private long lastModified;

    /**
     * Used for the root entry, whose fields keep their defaults: a null name and hash, not a
     * directory, and zero size and time.
     */
    public HubicFile() {
    }

    public HubicFile(JSONObject object) {
        name = FileUtils.normalizeName(FileUtils.getName(object.optString("name")));
        lastModified = FileUtils.parseDate(object.optString("last_modified"), HubicDates.dateFormat);
        String type = object.optString("content_type");
        // Any of the three directory content types marks a folder. Every other type makes a file,
        // including the empty string that optString gives for a missing key.
        directory = type.equals("application/directory") || type.equals("application/container")
                || type.equals("httpd/unix-directory");
        hash = object.optString("hash");
        size = object.optLong("bytes");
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
        return directory;
    }

    @Override
    public long getModifiedTime() {
        return lastModified;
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
        return hash;
    }

    @Override
    public String getMimeType() {
        return "";
    }

}
