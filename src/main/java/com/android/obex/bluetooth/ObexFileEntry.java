/*
 * Builds one file or folder entry from an element of an OBEX folder-listing XML document. Name,
 * size, timestamp, memory type and user permissions come from attributes, and the element's tag
 * decides whether the entry is a directory.
 */
package com.android.obex.bluetooth;

import android.text.TextUtils;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.XmlUtils;

import org.w3c.dom.Element;

public class ObexFileEntry extends FileInfoBase {

	private String memType;

	private long modified;

	private String name;

	private String permissions;

	private long size;

	private String type;

	/**
	 * Used by CurrentFolderEntry, which overrides every getter, so these fields stay unset.
	 */
	public ObexFileEntry() {
	}

	public ObexFileEntry(Element element) {
		// type holds the tag that listFolder passes, "file" or "folder". Only "folder" makes
		// isDirectory true.
		type = element.getNodeName();
		name = XmlUtils.getAttribute(element, "name");
		if (type.equals("file")) {
			// A missing size attribute leaves size at 0; a non-numeric one throws
			// NumberFormatException, which aborts the whole listing.
			String sizeStr = XmlUtils.getAttribute(element, "size");
			if (!TextUtils.isEmpty(sizeStr)) {
				size = Long.parseLong(sizeStr);
			}
			// Both branches parse the first non-empty of modified, created and accessed with the
			// yyyyMMdd'T'HHmmss format.
			String dateStr = getTimestamp(element);
			modified = FileUtils.parseDate(dateStr, ObexConstants.dateFormat);
		} else {
			memType = XmlUtils.getAttribute(element, "mem-type");
			String dateStr = getTimestamp(element);
			modified = FileUtils.parseDate(dateStr, ObexConstants.dateFormat);
		}
		permissions = XmlUtils.getAttribute(element, "user-perm");
		// An entry without user-perm gets "R".
		if (TextUtils.isEmpty(permissions)) {
			permissions = "R";
		}
	}

	/**
	 * Falls back from modified to created to accessed. If all three are empty, the last lookup's
	 * result is returned as is.
	 */
	private String getTimestamp(Element element) {
		String dateStr = XmlUtils.getAttribute(element, "modified");
		if (TextUtils.isEmpty(dateStr)) {
			dateStr = XmlUtils.getAttribute(element, "created");
			if (TextUtils.isEmpty(dateStr)) {
				dateStr = XmlUtils.getAttribute(element, "accessed");
			}
		}
		return dateStr;
	}

	@Override
	public boolean isDirectory() {
		return type.equals("folder");
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getModifiedTime() {
		return modified;
	}

	@Override
	public String getFileName() {
		return name;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public String getSortKey() {
		return null;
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
