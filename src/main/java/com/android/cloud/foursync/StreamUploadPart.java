/*
 * InputStreamBody alone reports -1, an unknown length. This part instead returns the byte count
 * the upload caller passes, which is never checked against the stream.
 */
package com.android.cloud.foursync;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;

// Multipart stream body that reports the known content length
class StreamUploadPart extends InputStreamBody {

    final long length;
    final FourSyncStorage owner;

    StreamUploadPart(FourSyncStorage foursyncStorage, InputStream inputStream, String name, long length) {
        super(inputStream, name);
        this.owner = foursyncStorage;
        this.length = length;
    }

    @Override
    public long getContentLength() {
        return length;
    }
}
