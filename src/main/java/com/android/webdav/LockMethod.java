package com.android.webdav;

import java.net.URI;

/**
 * Implements the HTTP LOCK method as an Apache HTTP library method.
 */
public class LockMethod extends h.a.b.b.c.e_2 {

	/**
	 * Only the target is set; no lock body is built here.
	 */
	public LockMethod(URI uri) {
		a(uri);
	}

	@Override
	public String a() {
		return "LOCK";
	}

}
