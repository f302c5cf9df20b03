/*
 * Multipart file body that reports the caller's byte count as its length, rather than the stream's
 * unknown length.
 */
package com.android.baidu;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;

class UploadEntity extends InputStreamBody {

    final long size;

    UploadEntity(InputStream instream, String filename, long size) {
        super(instream, filename);
        this.size = size;
    }

    @Override
    public long getContentLength() {
        return this.size;
    }
}
