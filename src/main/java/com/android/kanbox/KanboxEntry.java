/*
 * Wraps one item of a JSON folder listing as a file entry. The JSON constructor reads the full
 * path, modification date, folder flag, size and shared flag once, and the getters return the
 * stored values without further lookups. The no-argument form leaves every field at its default
 * and is used for the root entry.
 */
package com.android.kanbox;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class KanboxEntry extends FileInfoBase {
	private String path;
	private long modified;
	private boolean folder;
	private long size;
	private boolean shared;

	public KanboxEntry() {
	}

	public KanboxEntry(JSONObject json) {
		this();
		final String englishPath = json.optString("fullPath");
		// The normalized full path is reduced with FileUtils.getName, and that result is what
		// getFileName returns.
		path = FileUtils.getName(FileUtils.normalizePath(englishPath));
		// Parsed with the shared pattern from KanboxBase, so the server's date string must match
		// that layout.
		modified = FileUtils.parseDate(json.optString("modificationDate"), KanboxBase.dateFormat);
		folder = json.optBoolean("isFolder");
		size = json.optLong("fileSize");
		shared = json.optBoolean("isShared");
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
		return folder;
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
	public String getMimeType() {
		return "";
	}

	@Override
	public String getInfo() {
		return "";
	}

	@Override
	public String getExtension() {
		return "";
	}


}
