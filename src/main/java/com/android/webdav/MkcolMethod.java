package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP MKCOL method as an Apache HTTP library method.
 */
public class MkcolMethod extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {

	public MkcolMethod(String uri) {
		this(URI.create(uri));
	}

	/**
	 * Callers pass collection URIs ending in "/".
	 */
	public MkcolMethod(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "MKCOL";
	}

}
