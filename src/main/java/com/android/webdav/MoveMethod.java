package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP MOVE method as an Apache HTTP library method.
 */
public class MoveMethod extends org.apache.http.client.methods.HttpRequestBase {
	public MoveMethod(String sourceUrl, String destUrl) {
		this(URI.create(sourceUrl), URI.create(destUrl));
	}

	/**
	 * Same headers as COPY, so an existing destination is replaced.
	 */
	public MoveMethod(URI sourceUri, URI destUri) {
		setURI(sourceUri);
		setHeader("Destination", destUri.toString());
		// Set overwrite default behavior
		setHeader("Overwrite", "T");
	}

	@Override
	public String getMethod() {
		return "MOVE";
	}

}
