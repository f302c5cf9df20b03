/*
 * Turns one MeoCloud metadata JSON object into a FileInfoBase entry. The constructor parses the
 * name, date, folder flag, hashes and size once, and the getters return those fields. The
 * no-argument constructor leaves every field at its default.
 */
package com.android.meocloud;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class MeoFile extends FileInfoBase {

	private String path;
	private long modified;
	private boolean isDir;
	private String md5;
	private String sha1;
	private long bytes;

	public MeoFile() {
	}

	public MeoFile(final JSONObject obj) {
		// Only the last name segment of the normalized path is kept.
		path = FileUtils.getName(FileUtils.normalizePath(obj.optString("path")));
		modified = FileUtils.parseDate(obj.optString("modified"), DateFormats.dateFormat);
		isDir = obj.optBoolean("is_dir");
		md5 = obj.optString("md5");
		sha1 = obj.optString("sha1");
		try {
			// optString gives "" for a missing bytes key, which parseLong rejects, so the size
			// stays 0.
			bytes = Long.parseLong(obj.optString("bytes"));
		} catch (Exception ignored) {
		}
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
		return isDir;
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
	public String getInfo() {
		return "";
	}

	@Override
	public String getExtension() {
		// getExtension returns the md5 hash, and getMimeType returns the sha1 hash.
		return md5;
	}

	@Override
	public String getMimeType() {
		return sha1;
	}

}
