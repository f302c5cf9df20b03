/*
 * Token source that gives the same fixed token string and a Range of two zeros on every call.
 */
package com.android.cloud.dropbox;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

public class DropboxDefaultAccount implements TokenSource {
    protected DropboxDefaultAccount() {
    }

    @Override
    public Range getRange() {
        return new Range(0L, 0L);
    }

    @Override
    public String getToken() {
        return "username";
    }
}
