package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP "PROPFIND" method for WebDAV commands such as listing
 * collections.
 */
public class PropFindMethod extends h.a.b.b.c.e_2 {
	public PropFindMethod(String uri) {
		this(URI.create(uri));
	}

	public PropFindMethod(URI uri) {
		a(uri);
		// Default to single-level lookup
		setDepth("1");
	}

	@Override
	public String a() {
		return "PROPFIND";
	}

	public void setDepth(String s) {
		b("Depth", s);
	}
}
