/*
 * Multipart file body that reports a caller-given length, so the upload entity has a known content
 * length rather than an unknown streaming one.
 */
package com.android.kuaipan;

import java.io.InputStream;

class UploadStream extends org.apache.http.entity.mime.content.InputStreamBody {
    final KuaipanProvider provider;
    final long length;

    UploadStream(KuaipanProvider provider, InputStream stream, String filename, long length) {
        super(stream, filename);
        this.provider = provider;
        this.length = length;
    }

    @Override
    public long getContentLength() {
        return length;
    }
}
