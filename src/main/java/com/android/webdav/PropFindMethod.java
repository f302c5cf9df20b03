package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP "PROPFIND" method for WebDAV commands such as listing
 * collections.
 */
public class PropFindMethod extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {
	public PropFindMethod(String uri) {
		this(URI.create(uri));
	}

	public PropFindMethod(URI uri) {
		setURI(uri);
		// Default to single-level lookup
		setDepth("1");
	}

	@Override
	public String getMethod() {
		return "PROPFIND";
	}

	public void setDepth(String s) {
		setHeader("Depth", s);
	}
}
