/*
 * Builds a file-list entry from one Dropbox metadata JSON object by copying its fields and parsing
 * its modified time with the shared Dropbox date format. Objects nested under contents become
 * child entries, built recursively by the same constructor. The file name is derived from the
 * path. Mime type, info, sort key and extension are always reported as empty strings.
 */
package com.android.cloud.dropbox;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxEntry extends FileInfoBase {

    public String path;
    public String root;
    public String icon;
    public String rev;
    public String hash;
    public String mimeType;
    public long bytes;
    public String clientMtime;
    public boolean deleted;
    public boolean thumbExists;

    private boolean directory;
    private long modified;
    private List contents;

    public DropboxEntry() {
    }

    /**
     * Missing keys fall back to the org.json defaults of empty strings, zero and false, so an
     * empty JSON object gives an entry that is not a directory and has no contents.
     */
    public DropboxEntry(JSONObject o) {
        this.bytes = o.optLong("bytes");
        this.hash = o.optString("hash");
        this.icon = o.optString("icon");
        this.directory = o.optBoolean("is_dir");
        this.modified = FileUtils.parseDate(o.optString("modified"), DropboxConstants.dateFormat);
        this.clientMtime = o.optString("client_mtime");
        this.path = o.optString("path");
        this.root = o.optString("root");
        this.mimeType = o.optString("mime_type");
        this.rev = o.optString("rev");
        this.thumbExists = o.optBoolean("thumb_exists");
        this.deleted = o.optBoolean("is_deleted");

        this.contents = null;
        JSONArray contentsArray = o.optJSONArray("contents");
        if (contentsArray != null) {
            this.contents = new ArrayList(contentsArray.length());
            int amount = contentsArray.length();
            for (int i = 0; i < amount; i++) {
                try {
                    Object obj = contentsArray.get(i);
                    // Array items that are not objects are skipped, and a JSONException from get
                    // drops only that one item.
                    if (obj instanceof JSONObject)
                        this.contents.add(new DropboxEntry((JSONObject) obj));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    @Override
    public long getModifiedTime() {
        return modified;
    }

    @Override
    public long getSize() {
        return bytes;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getInfo() {
        return "";
    }

    @Override
    public String getSortKey() {
        return "";
    }

    @Override
    public String getFileName() {
        final String path = this.path;
        final int indexOfLastSlash = path.lastIndexOf('/');

        // Takes the text after the last slash, so for /docs/a.txt lastIndexOf gives 5 and the name
        // is a.txt. A path with no slash gives -1 and is returned whole, and a path ending in a
        // slash gives an empty name.
        return path.substring(indexOfLastSlash + 1, path.length());
    }

    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
}
