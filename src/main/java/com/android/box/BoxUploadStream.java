/*
 * Wraps the upload stream as a multipart file part that reports the caller-supplied size instead
 * of an unknown length, so the multipart entity can state its total length.
 */
package com.android.box;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

// Multipart stream body that reports its known size
class BoxUploadStream extends InputStreamBody {
    final BoxProvider provider;
    final long size;

    BoxUploadStream(BoxProvider box, InputStream inputStream, String filename, long len) {
        super(inputStream, filename);
        this.provider = box;
        this.size = len;
    }

    @Override
    public long getContentLength() {
        return size;
    }
}
