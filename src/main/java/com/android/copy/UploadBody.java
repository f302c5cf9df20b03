/*
 * Wraps an upload stream as a multipart part whose content length is the caller's declared size
 * instead of unknown.
 */
package com.android.copy;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;

class UploadBody extends InputStreamBody {
    final CopyProvider provider;
    final long length;

    UploadBody(CopyProvider provider, InputStream in, String name, long length) {
        super(in, name);
        this.provider = provider;
        this.length = length;
    }

    @Override
    public long getContentLength() {
        return length;
    }
}
