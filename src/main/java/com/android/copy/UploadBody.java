package com.android.copy;

import h.a.b.g.a.a.d_2;

import java.io.InputStream;

/**
 * Multipart file part that reports a fixed length instead of reading the stream to find it.
 */
class UploadBody extends d_2 {
    final CopyProvider provider;
    final long length;

    UploadBody(CopyProvider provider, InputStream in, String name, long length) {
        super(in, name);
        this.provider = provider;
        this.length = length;
    }

    @Override
    public long a() {
        return length;
    }
}
