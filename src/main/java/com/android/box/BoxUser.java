/*
 * Holds the Box account profile parsed from a user JSON object and exposes it as a TokenSource,
 * where the token is the display name and the range is the storage quota.
 */
package com.android.box;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;
import com.android.mixplorer.options.FileUtils;

import org.json.JSONObject;

public class BoxUser implements TokenSource {

    private String type;
    private String userId;
    private String name;
    private String login;
    private long createdAt;
    private long modifiedAt;
    private String language;
    private long spaceAmount;
    private long spaceUsed;
    private long maxUploadSize;
    private String status;
    private String jobTitle;
    private String phone;
    private String address;
    private String avatarUrl;

    private Range quota;

    /**
     * Absent keys become empty strings or 0. The quota Range is built from space_amount first and
     * space_used second, so a 10 GiB account using 2 GiB gives Range(10737418240, 2147483648).
     */
    public BoxUser(JSONObject js) {
        type = js.optString("type");
        userId = js.optString("id");
        name = js.optString("name");
        login = js.optString("login");
        // Timestamps are parsed with the shared Box pattern kept in DateFormats.
        createdAt = FileUtils.parseDate(js.optString("created_at"), DateFormats.dateFormat);
        modifiedAt = FileUtils.parseDate(js.optString("modified_at"), DateFormats.dateFormat);
        language = js.optString("language");
        spaceAmount = js.optLong("space_amount");
        spaceUsed = js.optLong("space_used");
        maxUploadSize = js.optLong("max_upload_size");
        status = js.optString("status");
        jobTitle = js.optString("job_title");
        phone = js.optString("phone");
        address = js.optString("address");
        avatarUrl = js.optString("avatar_url");

        quota = new Range(spaceAmount, spaceUsed);
    }

    /**
     * Aka user name
     */
    @Override
    public String getToken() {
        return name;
    }

    @Override
    public Range getRange() {
        return quota;
    }
}
