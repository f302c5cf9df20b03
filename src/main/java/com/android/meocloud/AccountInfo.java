/*
 * Reads an account JSON object into its uid, user name and quota figures. The user name is exposed
 * as the token, and a Range is built from the total quota and the used bytes.
 */
package com.android.meocloud;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class AccountInfo implements TokenSource {
	private String uid;
	private String userName;
	private long quota;
	private long usedBytes;
	private Range quotaInfo;

	public AccountInfo(final JSONObject obj) {
		uid = obj.optString("uid");
		userName = obj.optString("user_name");
		JSONObject quotaObj = obj.optJSONObject("quota_info");
		// A response with no "quota_info" object yields a zero quota.
		if (quotaObj == null) quotaObj = new JSONObject();
		quota = quotaObj.optLong("quota");
		// Used bytes add normal and shared usage, so 300 normal and 200 shared give 500.
		usedBytes = quotaObj.optLong("normal") + quotaObj.optLong("shared");
		quotaInfo = new Range(quota, usedBytes);
	}

	@Override
	public String getToken() {
		return userName;
	}

	@Override
	public Range getRange() {
		return quotaInfo;
	}

}
