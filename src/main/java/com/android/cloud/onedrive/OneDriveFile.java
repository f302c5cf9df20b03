/*
 * Adapts one item JSON object to FileInfoBase by building the matching DriveItem and copying its
 * values once, in the constructor, so later getters return the stored copies. Extension and MIME
 * type are always empty, and getInfo returns the thumbnail URL. The no-argument form leaves id and
 * name null and the numbers zero.
 */
package com.android.cloud.onedrive;

import com.android.mixplorer.FileInfoBase;

import org.json.JSONObject;

public class OneDriveFile extends FileInfoBase {

	private String id;
	private String name;
	private long updatedTime;
	private boolean folder;
	private long size;
	private String thumbnail;

	public OneDriveFile() {

	}

	public OneDriveFile(JSONObject json) {
		DriveItem driveItem = DriveItem.create(json);
		this.id = driveItem.getId();
		this.name = driveItem.getName();
		this.updatedTime = driveItem.getUpdatedTime();
		this.folder = driveItem.isFolder();
		this.size = driveItem.getSize();
		this.thumbnail = driveItem.getThumbnail();
	}

	@Override
	public String getSortKey() {
		return id;
	}
	
	@Override
	public boolean isDirectory() {
		return folder;
	}

	@Override
	public String getFileName() {
		return name;
	}
	
	@Override
	public String getExtension() {
		return "";
	}

	@Override
	public String getMimeType() {
		return "";
	}

	@Override
	public long getSize() {
		return size;
	}
	
	/**
	 * doPutFile calls this and setUpdatedTime to override the values parsed from the upload reply.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public long getModifiedTime() {
		return updatedTime;
	}
	
	@Override
	public String getInfo() {
		return thumbnail;
	}
	
	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}
	
}
