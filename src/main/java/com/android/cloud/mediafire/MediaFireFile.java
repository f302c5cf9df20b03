/*
 * Wraps one file record from a JSON listing as a FileInfoBase entry, so the file browser can show
 * its name, size and creation time. The JSON constructor reads string fields with optString, so a
 * missing key becomes an empty string rather than an error. Numeric fields fall back to 0 when
 * they are absent or cannot be parsed. The getters return the stored fields, and the no-argument
 * constructor leaves every field at its default.
 */
package com.android.cloud.mediafire;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class MediaFireFile extends FileInfoBase {
	private String fileName;
	private String mimeType;
	private long size = 0;
	private String flag;
	private String hash;
	private long createdDate;
	private long createdTime;
	private boolean passwordProtected;
	private int viewCount;
	private int downloadCount;
	private String fileType;
	private String quickKey;
	private String privacy;
	private String description;

	public MediaFireFile() {
	}

	public MediaFireFile(JSONObject fileObject) {
		fileName = fileObject.optString("filename");
		mimeType = fileObject.optString("mimetype");
		flag = fileObject.optString("flag");
		hash = fileObject.optString("hash");
		// createdTime and createdDate are both parsed from the same "created" string with the
		// shared date format, and getModifiedTime reports createdDate.
		createdTime = FileUtils.parseDate(
				fileObject.optString("created"), MediaFireConstants.dateFormat);
		createdDate = FileUtils.parseDate(
				fileObject.optString("created"), MediaFireConstants.dateFormat);
		description = fileObject.optString("description");
		privacy = fileObject.optString("privacy");
		fileType = fileObject.optString("filetype");
		// A missing "password_protected" key gives an empty string, which counts as not protected,
		// the same as any value other than yes in any letter case.
		passwordProtected = fileObject.optString("password_protected").equalsIgnoreCase("yes");
		quickKey = fileObject.optString("quickkey");
		// An absent or non-numeric value such as "" or "12a" makes the parse throw, and the catch
		// sets the count to 0; downloads and size below follow the same rule.
		try {
			viewCount = Integer.parseInt(fileObject.optString("views"));
		} catch (Exception e) {
			viewCount = 0;
		}
		try {
			downloadCount = Integer.parseInt(fileObject.optString("downloads"));
		} catch (Exception e) {
			downloadCount = 0;
		}
		try {
			size = Long.parseLong(fileObject.optString("size"));
		} catch (Exception e) {
			size = 0;
		}
	}

	/**
	 * Entries sort by quickKey, not by name, and getInfo returns the same key.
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
