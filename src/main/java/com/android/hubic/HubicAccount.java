/*
 * Turns the account usage JSON into a token source. The quota and used values (0 when a key is
 * absent, as optLong gives) become one Range, and getRange returns it unchanged.
 */
package com.android.hubic;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class HubicAccount implements TokenSource {

    private Range quota;

    public HubicAccount(JSONObject account) {
        long total = account.optLong("quota");
        long used = account.optLong("used");
        quota = new Range(total, used);
    }

    @Override
    public String getToken() {
        return "No name";
    }

    @Override
    public Range getRange() {
        return quota;
    }

}
