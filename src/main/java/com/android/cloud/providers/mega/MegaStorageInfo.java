/*
 * Adapts the storage-quota reply to TokenSource: getRange gives a Range of mstrg and cstrg (0 when
 * absent), and getToken always gives "unknown".
 */
package com.android.cloud.providers.mega;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import org.json.JSONObject;

public class MegaStorageInfo implements TokenSource {

    private Range storage;

    public MegaStorageInfo(JSONObject jsonObject) {
        storage = new Range(jsonObject.optLong("mstrg"), jsonObject.optLong("cstrg"));
    }

    @Override
    public String getToken() {
        return "unknown";
    }

    @Override
    public Range getRange() {
        return storage;
    }
}
