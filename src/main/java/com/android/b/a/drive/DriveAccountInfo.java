/*
 * Reads an account's "name" and its total and used byte counts from a JSON object once, at
 * construction, with missing keys becoming "" or 0. It exposes them through TokenSource: the name
 * as the token and both counts packed into one Range.
 */
package com.android.b.a.drive;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class DriveAccountInfo implements TokenSource {
	private String name;
	private String rootFolderId;
	private long quotaBytesTotal;
	private long quotaBytesUsed;
	private Range quota;

	public DriveAccountInfo(JSONObject obj) {
		name = obj.optString("name");
		rootFolderId = obj.optString("rootFolderId");
		quotaBytesTotal = obj.optLong("quotaBytesTotal");
		quotaBytesUsed = obj.optLong("quotaBytesUsed");
		quota = new Range(quotaBytesTotal, quotaBytesUsed);
	}

	@Override
	public String getToken() {
		return name;
	}

	@Override
	public Range getRange() {
		return quota;
	}
}
