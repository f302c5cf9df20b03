/*
 * Turns the account-info JSON into a TokenSource: the user name is returned as the token, and the
 * quota and consumed byte counts are returned as a Range.
 */
package com.android.b.a.vdisk;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class VDiskAccount implements TokenSource {
	private String userId, userName;
	private Range quotaInfo;
	private long quota;
	private long consumed;

	public VDiskAccount(JSONObject jObject) {
		userId = jObject.optString("uid");
		userName = jObject.optString("user_name");

		JSONObject Qinfo = jObject.optJSONObject("quota_info");

		// A missing quota_info object or an unparseable number is caught and leaves the field at
		// 0, e.g. an absent quota gives Range(0, consumed).
		try {
			quota = Long.parseLong(Qinfo.optString("quota"));
		} catch (Exception nope) {
		}

		try {
			consumed = Long.parseLong(Qinfo.optString("consumed"));
		} catch (Exception nope) {

		}

		quotaInfo = new Range(quota, consumed);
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
