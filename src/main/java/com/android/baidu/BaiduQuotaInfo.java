/*
 * Holds a quota reply as a Range built from its quota and used numbers, each 0 when missing;
 * getToken always returns the fixed label "No name".
 */
package com.android.baidu;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class BaiduQuotaInfo implements TokenSource {
    private Range quota;

    public BaiduQuotaInfo(JSONObject json) {
        long space = json.optLong("quota");
        long used = json.optLong("used");
        this.quota = new Range(space, used);
    }

    @Override
    public String getToken() {
        return "No name";
    }

    @Override
    public Range getRange() {
        return this.quota;
    }
}
