/*
 * Apache request with a body that sends the custom COPY method; a malformed URI string is rethrown
 * as IllegalArgumentException.
 */
package com.android.cloud.onedrive;

import java.net.URI;
import java.net.URISyntaxException;

class CopyRequest extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {

    @Override
    public String getMethod() {
        return "COPY";
    }

    public CopyRequest(String uri) {
        try {
            setURI(new URI(uri));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid uri");
        }
    }
}
