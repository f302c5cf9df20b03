package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP MKCOL method as an Apache HTTP library method.
 */
public class MkcolMethod extends h.a.b.b.c.e_2 {

	public MkcolMethod(String uri) {
		this(URI.create(uri));
	}

	/**
	 * Callers pass collection URIs ending in "/".
	 */
	public MkcolMethod(URI uri) {
		a(uri);
	}

	@Override
	public String a() {
		return "MKCOL";
	}

}
