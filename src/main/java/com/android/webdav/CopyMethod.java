package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP COPY method as an Apache HTTP library method.
 */
public class CopyMethod extends h.a.b.b.c.l_2 {
	public CopyMethod(String sourceUrl, String destUrl) {
		this(URI.create(sourceUrl), URI.create(destUrl));
	}

	public CopyMethod(URI sourceUri, URI destUri) {
		// Sends the destination as an absolute URI in the Destination header.
		a(sourceUri);
		b("Destination", destUri.toString());
		// Set overwrite default behavior
		b("Overwrite", "T");
	}

	@Override
	public String a() {
		return "COPY";
	}

}
