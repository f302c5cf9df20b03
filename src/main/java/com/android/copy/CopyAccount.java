/*
 * Parses an account JSON object into a token string and a quota range, both fixed when the object
 * is built and returned unchanged by the TokenSource getters.
 */
package com.android.copy;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class CopyAccount implements TokenSource {

    private String lastName;
    private String storageName;
    private Range quota;

    public CopyAccount(JSONObject j) {
        storageName = j.optString("storage");
        lastName = j.optString("last_name");
        JSONObject obj = j.optJSONObject("storage");
        // A response with no "storage" object yields a zero quota.
        if (obj == null) obj = new JSONObject();
        // optLong reads a missing key as 0, so a storage object without quota or used still builds
        // a Range.
        quota = new Range(obj.optLong("quota"), obj.optLong("used"));
    }

    @Override
    public String getToken() {
        return storageName;
    }

    @Override
    public Range getRange() {
        return quota;
    }
}
