/*
 * Maps one file-metadata JSON object to FileInfoBase for listings and operation results; the
 * no-argument form is the all-default entry the client uses for its root. Only the last path
 * segment is kept as the file name, and modified is parsed with the shared date format.
 */
package com.android.b.a.vdisk;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class VDiskFile extends FileInfoBase {
	private String path;
	private long modified;
	private boolean isDir;
	private String md5, sha1;
	private long bytes;

	public VDiskFile(JSONObject json) {
		path = FileUtils.getName(FileUtils.normalizePath(json.optString("path")));
		modified = FileUtils.parseDate(json.optString("modified"), VDiskBase.dateFormat);
		isDir = json.optBoolean("is_dir");
		md5 = json.optString("md5");
		sha1 = json.optString("sha1");
		try {
			// optString gives "" for a missing key, which parseLong rejects, so the size stays 0.
			bytes = Long.parseLong(json.optString("bytes"));
		} catch (Exception nope) {
		}
	}

	public VDiskFile() {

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
		return md5;
	}

	@Override
	public String getMimeType() {
		return sha1;
	}
}
