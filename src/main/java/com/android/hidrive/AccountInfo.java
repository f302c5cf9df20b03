/*
 * Reads the account details the service returns as JSON and exposes them through TokenSource. The
 * user name serves as the token, and the range pairs the account quota with the space in use.
 */
package com.android.hidrive;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class AccountInfo implements TokenSource {

    private String userId;
    private String userName;

    private long quota, usedSpace;
    private Range quotaInfo;

    public AccountInfo(JSONObject cc) {
        userId = cc.optString("uid");
        userName = cc.optString("user_name");

        cc = cc.optJSONObject("quota_info");
        // A response with no "quota_info" object yields a zero quota.
        if (cc == null) cc = new JSONObject();

        quota = cc.optLong("quota");
        // Used space is the sum of normal and shared storage; for example quota 1000, normal 200
        // and shared 50 give Range(1000, 250).
        usedSpace = cc.optLong("normal") + cc.optLong("shared");
        quotaInfo = new Range(quota, usedSpace);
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
