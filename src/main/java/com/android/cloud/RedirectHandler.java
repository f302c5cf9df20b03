/*
 * Decides which redirects the client follows and how the follow-up request is built. 301 and 307
 * are followed only for the methods listed in ClientFactory.isSafeMethod. 302 also needs a
 * Location header. 303 is always followed, and every other status is not. PROPFIND and LOCK
 * redirects are rebuilt as the same WebDAV method pointing at the new location. Everything else
 * goes through the default strategy.
 */
package com.android.cloud;

import com.android.webdav.LockMethod;
import com.android.webdav.PropFindMethod;

final class RedirectHandler extends org.apache.http.impl.client.DefaultRedirectStrategy {

    @Override
    public boolean isRedirected(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response, org.apache.http.protocol.HttpContext context) {
	int status = response.getStatusLine().getStatusCode();
	final String method = request.getRequestLine().getMethod();
	boolean allow = true;
	org.apache.http.Header locationHeader = response.getFirstHeader("Location");
	switch (status) {
	case 301:
	case 307:
	    allow = ClientFactory.isSafeMethod(method);
	    break;

	case 302:
	    allow = ClientFactory.isSafeMethod(method)//
		    && locationHeader != null;
	    break;

	case 303:
	    // allow keeps its initial true value, so 303 is followed for any method.
	    break;

	default:
	    allow = false;
	    break;
	}

	return allow;
    }

    @Override
    public org.apache.http.client.methods.HttpUriRequest getRedirect(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response, org.apache.http.protocol.HttpContext context) throws org.apache.http.ProtocolException {
	final String method = request.getRequestLine().getMethod();

	if (method.equalsIgnoreCase("PROPFIND"))
	    return new PropFindMethod(getLocationURI(request, response, context));
	else if (method.equalsIgnoreCase("LOCK"))
	    return new LockMethod(getLocationURI(request, response, context));

	// MOVE and COPY are allowed to redirect by isSafeMethod but are not rebuilt here, so the
	// default strategy decides their request type.
	return super.getRedirect(request, response, context);
    }
}
