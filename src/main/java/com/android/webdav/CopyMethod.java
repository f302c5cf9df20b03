package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP COPY method as an Apache HTTP library method.
 */
public class CopyMethod extends org.apache.http.client.methods.HttpRequestBase {
	public CopyMethod(String sourceUrl, String destUrl) {
		this(URI.create(sourceUrl), URI.create(destUrl));
	}

	public CopyMethod(URI sourceUri, URI destUri) {
		// Sends the destination as an absolute URI in the Destination header.
		setURI(sourceUri);
		setHeader("Destination", destUri.toString());
		// Set overwrite default behavior
		setHeader("Overwrite", "T");
	}

	@Override
	public String getMethod() {
		return "COPY";
	}

}
