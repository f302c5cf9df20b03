/*
 * Apache request with a body that sends the custom MOVE method; a malformed URI string is rethrown
 * as IllegalArgumentException.
 */
package com.android.cloud.onedrive;

import java.net.URI;
import java.net.URISyntaxException;

class MoveRequest extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {

    @Override
    public String getMethod() {
        return "MOVE";
    }

    public MoveRequest(String uri) {
        try {
            setURI(new URI(uri));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid uri");
        }
    }
}
