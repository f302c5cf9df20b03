/*
 * Holds the account record read from the user endpoint. The storage class takes the root folder ID
 * from it, and the token source interface exposes the email as the token and a quota range. Any
 * missing key becomes "", 0 or false, as org.json gives.
 */
package com.android.cloud.foursync;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class FourSyncUser implements TokenSource {
	private String lastName;
	private long totalSpace;
	private String profileImage;
	private long uploadSizeLimit;
	private String lock;
	private long freeSpace;
	private String userId;
	private String profileUrl;
	private String plan;
	private String email;
	private boolean verified;
	private String description;
	private String rootFolderId;
	private String firstName;
	private Range quota;

	public FourSyncUser(JSONObject json) {
		lastName = json.optString("lastName");
		totalSpace = json.optLong("totalSpace");
		profileImage = json.optString("profileImage");
		uploadSizeLimit = json.optLong("uploadSizeLimit");
		lock = json.optString("lock");
		freeSpace = json.optLong("freeSpace");
		userId = json.optString("id");
		profileUrl = json.optString("profileUrl");
		plan = json.optString("plan");
		email = json.optString("email");
		verified = json.optBoolean("verified");
		description = json.optString("description");
		rootFolderId = json.optString("rootFolderId");
		firstName = json.optString("firstName");
		// The range is built from total space and used space, which is total minus free: 100 total
		// and 30 free give 100 and 70.
		quota = new Range(totalSpace, totalSpace - freeSpace);
	}

	@Override
	public String getToken() {
		return email;
	}

	@Override
	public Range getRange() {
		return quota;
	}

	public String getRootFolderId() {
		return rootFolderId;
	}
}
