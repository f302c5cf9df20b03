/*
 * Folder entry whose size is its JSON "count", zero when absent.
 */
package com.android.cloud.onedrive;

import org.json.JSONObject;

public class FolderItem extends DriveItem {

	public FolderItem(JSONObject json) {
		super(json);
	}
	
	@Override
	public long getSize() {
		return json.optInt("count");
	}
}
