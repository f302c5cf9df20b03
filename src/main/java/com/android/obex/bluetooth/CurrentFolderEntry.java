/*
 * Stands for a folder that getEntry has just entered on the device. It reports the given path as
 * its name, always counts as a directory, has zero size and empty info, and gives the current time
 * as its modified time.
 */
package com.android.obex.bluetooth;

class CurrentFolderEntry extends ObexFileEntry {
	final ObexClient owner;
	final String path;

	CurrentFolderEntry(ObexClient obexClient, String fullPath) {
		super();
		this.owner = obexClient;
		this.path = fullPath;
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
	public long getModifiedTime() {
		return System.currentTimeMillis();
	}

	@Override
	public long getSize() {
		return 0;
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
	public boolean isDirectory() {
		return true;
	}

	@Override
	public String getMimeType() {
		return null;
	}
}
