package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP LOCK method as an Apache HTTP library method.
 */
public class LockMethod extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {

	/**
	 * Only the target is set; no lock body is built here.
	 */
	public LockMethod(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "LOCK";
	}

}
