/*
 * A fixed quota source that ignores its JSON argument and always reports the token "unknown" with
 * a zero-to-zero range.
 */
package com.android.webdav;

import org.json.JSONObject;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

public class QuotaInfo implements TokenSource {

	private Range quota = new Range(0, 0);

	public QuotaInfo(JSONObject obj) {
	}

	@Override
	public String getToken() {
		return "unknown";
	}

	@Override
	public Range getRange() {
		return quota;
	}

}
