/*
 * Wraps the quota reply as a TokenSource, building a Range from the total "quota" and total minus
 * "available": quota 100 with available 30 gives Range(100, 70). The token is always "unknown".
 */
package com.android.cloud.onedrive;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class DriveQuota implements TokenSource {

    private Range quota;

    protected DriveQuota(JSONObject json) {
        long total = json.optLong("quota");
        long free = json.optLong("available");
        quota = new Range(total, total - free);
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
