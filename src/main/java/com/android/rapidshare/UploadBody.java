/*
 * Streams an upload's input as a named multipart part and reports the caller-supplied length,
 * instead of InputStreamBody's unknown length -1.
 */
package com.android.rapidshare;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;

class UploadBody extends InputStreamBody
{
    final RapidShareStorage owner;
    final long length;
    
    UploadBody(final RapidShareStorage rs, final InputStream in, final String fileName, final long length) {
        super(in, fileName);
        owner = rs;
        this.length = length;
    }
    
    @Override
    public long getContentLength() {
        return length;
    }
}
