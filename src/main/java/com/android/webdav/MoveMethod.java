package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP MOVE method as an Apache HTTP library method.
 */
public class MoveMethod extends h.a.b.b.c.l_2 {
	public MoveMethod(String sourceUrl, String destUrl) {
		this(URI.create(sourceUrl), URI.create(destUrl));
	}

	/**
	 * Same headers as COPY, so an existing destination is replaced.
	 */
	public MoveMethod(URI sourceUri, URI destUri) {
		a(sourceUri);
		b("Destination", destUri.toString());
		// Set overwrite default behavior
		b("Overwrite", "T");
	}

	@Override
	public String a() {
		return "MOVE";
	}

}
