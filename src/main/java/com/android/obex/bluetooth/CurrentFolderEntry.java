package com.android.obex.bluetooth;

/**
 * Synthetic directory entry for a folder reached by ObexClient.getEntry; it keeps no listing data.
 */
class CurrentFolderEntry extends ObexFileEntry {
	final ObexClient owner;
	final String path;

	CurrentFolderEntry(ObexClient obexClient, String fullPath) {
		super();
		this.owner = obexClient;
		this.path = fullPath;
	}

	@Override
	public String getId() {
		return "";
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public long getLastModified() {
		// No real timestamp is known, so every call returns the current time.
		return System.currentTimeMillis();
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public String getOwner() {
		return "";
	}

	@Override
	public String getGroup() {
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
