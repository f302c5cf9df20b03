/*
 * Builds account details from the service's account JSON, exposing the user name as the token and
 * the used and total quota as one range.
 */
package com.android.kuaipan;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class KuaipanAccount implements TokenSource {
    private long userId;
    private String userName;
    private String maxFileSize;
    private long quotaTotal, quotaUsed;
    private Range quota;

    public KuaipanAccount(JSONObject data) {
        userId = data.optInt("user_id");
        userName = data.optString("user_name");
        maxFileSize = data.optString("max_file_size");
        quotaUsed = data.optLong("quota_used");
        quotaTotal = data.optLong("quota_total");
        // Missing quota fields read as 0, giving a range of 0 and 0; total is passed first and
        // used second.
        quota = new Range(quotaTotal, quotaUsed);
    }

    @Override
    public String getToken() {
        return userName;
    }

    @Override
    public Range getRange() {
        return quota;
    }

}
