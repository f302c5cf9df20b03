/*
 * Wraps one Drive file's JSON metadata as a FileInfoBase entry. Directory status comes from the
 * folder MIME type, and the displayed name gains an export extension when the title lacks one.
 * getDownloadUrl falls back to the .docx export link when no direct download URL was given.
 */
package com.android.b.a.drive;

import android.text.TextUtils;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.MimeUtils;

import java.util.Locale;

import org.json.JSONObject;

public class DriveFile extends FileInfoBase {
	private String id;
	private String title;
	private String thumbnailLink;
	private long modifiedDate;
	private long fileSize;
	private String md5Checksum;
	private String mimeType;
	private String downloadUrl;
	private JSONObject exportLinks;

	/**
	 * Builds a root-style entry with an empty id and title and the folder MIME type, so
	 * isDirectory reports true and getFileName returns the empty title.
	 */
	public DriveFile() {
		id = "";
		title = "";
		mimeType = "application/vnd.google-apps.folder";
	}

	/**
	 * Missing keys become "" or 0 through the opt getters, and exportLinks stays null when absent;
	 * a "" mimeType simply fails every equals check below.
	 */
	public DriveFile(JSONObject obj) {
		id = obj.optString("id");
		thumbnailLink = obj.optString("thumbnailLink");
		title = obj.optString("title");
		modifiedDate = FileUtils.parseDate(obj.optString("modifiedDate"),
				DriveDateFormat.FORMAT);
		fileSize = obj.optLong("fileSize");
		md5Checksum = obj.optString("md5Checksum");
		mimeType = obj.optString("mimeType");
		downloadUrl = obj.optString("downloadUrl");
		exportLinks = obj.optJSONObject("exportLinks");
	}

	/**
	 * Gives the extension to append when a title has none; for types outside the fixed list it
	 * asks MimeUtils and returns "" when there is no mapping.
	 */
	private String getExportExtension() {
		String ext;
		if (mimeType
				.equals("application/vnd.google-apps.document")
				|| mimeType
						.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			ext = ".docx";
		} else if (mimeType
				.equals("application/vnd.google-apps.drawing")) {
			ext = ".png";
		} else if (mimeType
				.equals("application/vnd.google-apps.presentation")) {
			ext = ".ppt";
		} else if (mimeType
				.equals("application/vnd.google-apps.spreadsheet")) {
			ext = ".xls";
		} else if (mimeType.equals("application/zip")) {
			ext = ".zip";
		} else if (mimeType.equals("application/pdf")) {
			ext = ".pdf";
		} else {
			String ee = MimeUtils.getExtensionFromMimeType(mimeType);
			ext = ee != null ? "." + ee : "";
		}
		return ext;
	}

	@Override
	public String getSortKey() {
		return id;
	}

	@Override
	public String getFileName() {
		String name;
		if (mimeType
				.equals("application/vnd.google-apps.folder")) {
			name = title;
		} else if (!TextUtils.isEmpty(FileUtils.getExtension(title))) {
			name = title;
		} else {
			// Example: a Google document titled "Notes" shows as "Notes.docx"; the lower-cased
			// check keeps a title already ending in the extension from getting it twice.
			String ext = getExportExtension();
			name = title.toLowerCase(Locale.getDefault()).endsWith(ext) ? title
					: (title + ext);
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		return mimeType
				.equals("application/vnd.google-apps.folder");
	}

	@Override
	public long getModifiedTime() {
		return modifiedDate;
	}

	@Override
	public long getSize() {
		// A Google document whose size is 0 or less reports 1; any other type returns the stored
		// size, which is 0 when the key was missing.
		if (fileSize <= 0
				&& mimeType
						.equals("application/vnd.google-apps.document"))
			return 1;
		return fileSize;
	}

	@Override
	public String getInfo() {
		return thumbnailLink;
	}

	@Override
	public String getExtension() {
		return md5Checksum;
	}

	@Override
	public String getMimeType() {
		return "";
	}

	public String getDownloadUrl() {
		// An empty direct URL is replaced by the .docx export link and stored, so later calls skip
		// the lookup; if that link is missing too, optString yields "" and the lookup repeats on
		// the next call.
		if (TextUtils.isEmpty(downloadUrl) && exportLinks != null) {
			downloadUrl = exportLinks
					.optString("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		}
		return downloadUrl;
	}
}
