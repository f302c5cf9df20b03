/*
 * Turns one MediaFire folder JSON object into a directory entry for the file list. Text flags
 * equal to yes in any case become booleans, and counts are parsed from strings. Both times are
 * parsed from the created field with the shared MediaFire format. The folder key serves as the
 * sort key, the entry always reports itself as a directory, and its size is the sum of its file
 * and folder counts.
 */
package com.android.cloud.mediafire;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MediaFireFolder extends FileInfoBase {
    private String folderKey;

    private String name;
    private boolean shared;
    private int folderCount;
    private int fileCount;
    private String tags;
    private List revisions;
    private String flag;
    private long modifiedTime;
    private long createdTime;
    private String description;
    private String privacy;
    private boolean dropboxEnabled;

    /**
     * The no-argument form leaves every field at its default, so such a folder has a null key and
     * name, a size of zero and no revisions.
     */
    public MediaFireFolder() {
    }

    public MediaFireFolder(JSONObject folder) {
        folderKey = folder.optString("folderkey");
        name = folder.optString("name");
        shared = folder.optString("shared").equalsIgnoreCase("yes");
        try {
            // Counts arrive as strings; a missing or non-numeric value makes parseInt throw, and
            // the count becomes 0.
            folderCount = Integer.parseInt(folder.optString("folder_count"));
        } catch (Exception e) {
            folderCount = 0;
        }
        try {
            fileCount = Integer.parseInt(folder.optString("file_count"));
        } catch (Exception e) {
            fileCount = 0;
        }
        tags = folder.optString("tags");
        JSONObject revisionJson = folder.optJSONObject("revision");
        // revisions stays null when the reply has no revision object. Otherwise it holds the
        // revision string followed by the epoch string.
        if (revisionJson != null) {
            revisions = new ArrayList();
            revisions.add(revisionJson.optString("revision"));
            revisions.add(revisionJson.optString("epoch"));
        }
        flag = folder.optString("flag");
        createdTime = FileUtils.parseDate(folder.optString("created"), MediaFireConstants.dateFormat);
        // modifiedTime is also read from the created field, so getModifiedTime reports the
        // creation time.
        modifiedTime = FileUtils.parseDate(folder.optString("created"), MediaFireConstants.dateFormat);
        description = folder.optString("description");
        privacy = folder.optString("privacy");
        dropboxEnabled = folder.optString("dropbox_enabled").equalsIgnoreCase("yes");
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
    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * With 4 files and 2 subfolders, the size is 6.
     */
    @Override
    public long getSize() {
        // A folder reports its number of entries as its size
        return fileCount + folderCount;
    }


    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public String getSortKey() {
        return folderKey;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public String getMimeType() {
        return "";
    }
}
