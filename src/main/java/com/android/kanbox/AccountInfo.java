package com.android.kanbox;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class AccountInfo implements TokenSource {

	private String email;
	private long spaceQuota;
	private long spaceUsed;
	private Range quota;
	public AccountInfo(JSONObject obj) {
		email = obj.optString("email");
		try {
			// The quota string has commas and spaces stripped before parsing, so "12,800" becomes
			// 12800; the used value below is read the same way.
			spaceQuota = Long.parseLong(obj.getString("spaceQuota").replace(",", "").replace(" ", ""));
		} catch (Exception e) {
			// left at 0 when missing or malformed
		}
		try {
			spaceUsed = Long.parseLong(obj.getString("spaceUsed").replace(",", "").replace(" ", ""));
		} catch (Exception e) {
			// left at 0 when missing or malformed
		}
		// Built even when both parses failed, giving a range of 0 and 0.
		quota = new Range(spaceQuota, spaceUsed);
	}
	@Override
	public String getToken() {
		return email;
	}
	@Override
	public Range getRange() {
		return quota;
	}

}
