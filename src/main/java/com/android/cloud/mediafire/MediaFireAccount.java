/*
 * Reads a MediaFire user-info JSON object into account fields and exposes two of them through
 * TokenSource: the display name as the token, and a storage Range. Missing text fields become
 * empty strings and missing numbers become zero. If parsing a date throws, that field takes the
 * current time instead.
 */
package com.android.cloud.mediafire;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;
import com.android.mixplorer.options.FileUtils;

import java.util.Date;

import org.json.JSONObject;

public class MediaFireAccount implements TokenSource {
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String gender;
    private final String location;
    private final String website;
    private final boolean premium;
    private final long bandwidth;
    private final boolean validated;
    private Range quota;
    private long baseStorage;
    private long usedStorage;
    private long bonusStorage;
    private long storageLimit;
    private long birthDate;
    private long created;
    
    public MediaFireAccount(JSONObject json)
    {
        email = json.optString("email");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        displayName = json.optString("display_name");
        gender = json.optString("gender");
        try {
            // The API value carries only a date, so a midday time is appended to fill the format's
            // HH:mm:ss part. If parseDate throws, the field falls back to the time of
            // construction.
            birthDate = FileUtils.parseDate(json.optString("birth_date")+" 12:00:00", MediaFireConstants.dateFormat);
        } catch (Exception unused) {
            birthDate = new Date().getTime();
        }
        location = json.optString("location");
        website = json.optString("website");
        // Only yes, in any letter case, marks the account premium; a missing key gives an empty
        // string and so false.
        premium = json.optString("premium").equalsIgnoreCase("yes");
        bandwidth = json.optLong("bandwidth");
        try {
            created = FileUtils.parseDate(json.optString("created")+" 12:00:00", MediaFireConstants.dateFormat);
        } catch (Exception unused) {
            created = new Date().getTime();
        }
        validated = json.optString("validated").equalsIgnoreCase("yes");
        baseStorage = json.optLong("base_storage");
        usedStorage = json.optLong("used_storage_size");
        bonusStorage = json.optLong("bonus_storage");
        storageLimit = json.optLong("storage_limit");
        // The Range gets base plus bonus storage first and the used size second: base 10000, bonus
        // 2000 and used 3000 give Range(12000, 3000). storageLimit plays no part in it.
        quota = new Range((baseStorage + bonusStorage), usedStorage);
    }
   

    @Override
    public Range getRange() {
        return quota;
    }

    @Override
    public String getToken() {
        return displayName;
    }
}
