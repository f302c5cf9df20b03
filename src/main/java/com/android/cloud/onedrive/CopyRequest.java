package com.android.cloud.onedrive;

import java.net.URI;
import java.net.URISyntaxException;

class CopyRequest extends h.a.b.b.c.e_2 {

    @Override
    public String a() {
        // Sends the custom COPY verb instead of a standard method.
        return "COPY";
    }

    public CopyRequest(String uri) {
        try {
            a(new URI(uri));
        } catch (URISyntaxException e) {
            // A malformed address surfaces as an unchecked exception.
            throw new IllegalArgumentException("Invalid uri");
        }
    }
}
