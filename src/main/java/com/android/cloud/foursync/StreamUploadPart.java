package com.android.cloud.foursync;

import h.a.b.g.a.a.d_2;

import java.io.InputStream;

// Multipart stream body that reports the known content length
class StreamUploadPart extends d_2 {

    final long length;
    final FourSyncStorage owner;

    StreamUploadPart(FourSyncStorage foursyncStorage, InputStream inputStream, String name, long length) {
        super(inputStream, name);
        this.owner = foursyncStorage;
        this.length = length;
    }

    @Override
    public long a() {
        return length;
    }
}
