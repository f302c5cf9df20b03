/*
 * Wraps one file or folder record from the service's JSON as an item for the file list. The JSON
 * constructor copies each field, and any missing key takes the org.json default of "", 0 or false.
 * It parses the modified text with the shared UTC format. The caller supplies the folder flag,
 * since the record is never read for it. The no-argument constructor builds the root placeholder
 * with an empty ID.
 */
package com.android.cloud.foursync;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class FourSyncEntry extends FileInfoBase {
	private boolean folder;
	private int fileCount;
	private String ownerId;
	private String access;
	private long modifiedTime;
	private String entryId;
	private String parentId;
	private boolean passwordProtected;
	private boolean trashed;
	private String description;
	private String name;
	private String permissions;
	private String path;
	private int childCount;
	private String folderLink;
	private long size;
	private String md5;
	private String thumbnailUrl;
	private String downloadUrl;

	public FourSyncEntry() {
		super();
		this.entryId = "";
	}

	public FourSyncEntry(JSONObject json, boolean isFolder) {
		folder = isFolder;
		fileCount = json.optInt("numFiles");
		ownerId = json.optString("ownerId");
		access = json.optString("access");
		modifiedTime = FileUtils.parseDate(json.optString("modified"), DateFormats.dateFormat);
		entryId = json.optString("id");
		parentId = json.optString("parentId");
		passwordProtected = json.optBoolean("passwordProtected");
		trashed = json.optBoolean("trashed");
		description = json.optString("description");
		name = json.optString("name");
		permissions = json.optString("permissions");
		path = json.optString("path");
		childCount = json.optInt("numChildren");
		folderLink = json.optString("folderLink");
		size = json.optLong("size");
		md5 = json.optString("md5");
		thumbnailUrl = json.optString("thumbnailUrl");
		downloadUrl = json.optString("downloadUrl");
	}

	@Override
	public String getSortKey() {
		// Entries sort by their service ID, not by name.
		return entryId;
	}

	@Override
	public String getFileName() {
		return name;
	}

	@Override
	public boolean isDirectory() {
		return folder;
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
		// The info text handed to the list is the thumbnail link.
		return thumbnailUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String getExtension() {
		// Extension and MIME type are left empty for every entry, whatever its name.
		return "";
	}

	@Override
	public String getMimeType() {
		return "";
	}
}
