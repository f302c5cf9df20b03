/*
 * Checked exception for authentication failures; HttpResponse.statusToException returns it for
 * HTTP 401.
 */
package com.android.cloud;

public class AuthException extends Exception {

    public AuthException() {
	super();
    }

    public AuthException(String msg) {
	super(msg);
    }

    public AuthException(Throwable t) {
	super(t);
    }

    public boolean loginRequired;
}
